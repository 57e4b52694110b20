/*
 * Plugs the slow-moving stock report into the shared field-mapping consistency check. It points
 * the check at im_dull_rpt and im_dull_repo and exempts ten fields, the same nine as the age
 * report plus invscheme.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.rpt;

import java.util.Set;

/**
 * 呆滞报表中间层字段属性映射配置启动自检查
 */
public class DullRptCheckServiceImpl extends AbstractInvReportCheckServiceImpl {

    @Override
    protected String reportEntity() {
        return "im_dull_rpt";
    }

    @Override
    protected String reportFieldEntity() {
        return "im_dull_repo";
    }

    @Override
    protected Set<String> excludeField() {
        // Builds on the base set so its exclusions are kept.
        Set<String> excludeField = super.excludeField();
        excludeField.add("transceivertype");
        excludeField.add("datatype");
        excludeField.add("biztime");
        excludeField.add("isupdatebal");
        excludeField.add("status");
        excludeField.add("islogisticsbill");
        excludeField.add("isvirtualbill");
        excludeField.add("materialmasterid");
        excludeField.add("noupdateinvfields");
        excludeField.add("invscheme");
        return excludeField;
    }

}
