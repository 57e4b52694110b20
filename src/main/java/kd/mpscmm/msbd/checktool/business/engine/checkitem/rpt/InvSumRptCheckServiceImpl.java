/*
 * Plugs the stock summary report into the shared field-mapping consistency check. It uses
 * im_sum_rpt and im_sum_repo and exempts ten fields, the age report's nine plus billno.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.rpt;

import java.util.Set;

/**
 * 库存汇总表中间层字段属性映射配置启动自检查
 */
public class InvSumRptCheckServiceImpl extends AbstractInvReportCheckServiceImpl {

    @Override
    protected String reportEntity() {
        return "im_sum_rpt";
    }

    @Override
    protected String reportFieldEntity() {
        return "im_sum_repo";
    }

    @Override
    protected Set<String> excludeField() {
        // Extends the base set, so the base exclusions still apply.
        Set<String> excludeField = super.excludeField();
        excludeField.add("transceivertype");
        excludeField.add("datatype");
        excludeField.add("biztime");
        excludeField.add("billno");
        excludeField.add("status");
        excludeField.add("isupdatebal");
        excludeField.add("islogisticsbill");
        excludeField.add("isvirtualbill");
        excludeField.add("materialmasterid");
        excludeField.add("noupdateinvfields");
        return excludeField;
    }

}
