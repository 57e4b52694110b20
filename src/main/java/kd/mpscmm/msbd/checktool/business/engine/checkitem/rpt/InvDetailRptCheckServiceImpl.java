/*
 * Plugs the im_detail_rpt report into the shared field-mapping consistency check, with
 * im_detail_repo as the field entity. Its nineteen exempt fields include the bill, date and
 * approval fields (billtype, billno, bookdate, perioddate, auditdate and the like), so these are
 * never compared across mappings.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.rpt;

import java.util.Set;

public class InvDetailRptCheckServiceImpl extends AbstractInvReportCheckServiceImpl {

    @Override
    protected String reportEntity() {
        return "im_detail_rpt";
    }

    @Override
    protected String reportFieldEntity() {
        return "im_detail_repo";
    }

    @Override
    protected Set<String> excludeField() {
        // Adds to the base set instead of replacing it, so anything the base class excludes stays
        // excluded.
        Set<String> excludeField = super.excludeField();
        excludeField.add("billtype");
        excludeField.add("billno");
        excludeField.add("biztime");
        excludeField.add("bookdate");
        excludeField.add("perioddate");
        excludeField.add("status");
        excludeField.add("mainbillnumber");
        excludeField.add("creator");
        excludeField.add("auditor");
        excludeField.add("auditdate");
        excludeField.add("biztype");
        excludeField.add("transceivertype");
        excludeField.add("datatype");
        excludeField.add("invscheme");
        excludeField.add("isupdatebal");
        excludeField.add("islogisticsbill");
        excludeField.add("isvirtualbill");
        excludeField.add("materialmasterid");
        excludeField.add("noupdateinvfields");
        return excludeField;
    }

}
