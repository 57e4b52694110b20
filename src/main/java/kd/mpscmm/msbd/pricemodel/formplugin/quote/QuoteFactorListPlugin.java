/*
 * List plugin for quote factors that runs the quote factor data upgrade in
 * UpgradeQuoteSchemeHelper every time the list is about to open.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.UpgradeQuoteSchemeHelper;

/**
 * QuoteFactorListPlugin
 * 〈取价因素列表插件〉
 */
public class QuoteFactorListPlugin extends AbstractListPlugin{

    /**
     * 打开界面前触发事件
     * @param e PreOpenFormEventArgs
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The upgrade runs after the base handler and before any rows are shown.
        super.preOpenForm(e);
        //升级取价因素数据
        UpgradeQuoteSchemeHelper.updateQuoteFactor();
    }
}
