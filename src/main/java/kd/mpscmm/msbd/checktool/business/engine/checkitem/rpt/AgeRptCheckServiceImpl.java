/*
 * Plugs the stock age report into the shared field-mapping consistency check. It names im_age_rpt
 * and im_age_repo as the entities to load and exempts nine fields of the field entity from the
 * comparison.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.rpt;

import java.util.Set;

/**
 * 库龄报表中间层字段属性映射配置启动自检查
 */
public class AgeRptCheckServiceImpl extends AbstractInvReportCheckServiceImpl {

    @Override
    protected String reportEntity() {
        return "im_age_rpt";
    }

    @Override
    protected String reportFieldEntity() {
        return "im_age_repo";
    }

    @Override
    protected Set<String> excludeField() {
        // Starts from the base set, so anything the base class excludes stays excluded.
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
        return excludeField;
    }

}
