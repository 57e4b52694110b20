package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 取价方案编辑插件
 */
public class QuoteSchemePlugin extends AbstractFormPlugin {
}
