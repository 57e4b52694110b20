// Stand-in for the host platform: show parameter of a list (or an F7 list of a reference field).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean isolationOrg = true;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public void setIsolationOrg(boolean isolationOrg) { this.isolationOrg = isolationOrg; }
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public void setSelectedRows(ListSelectedRowCollection selectedRows) { this.selectedRows = selectedRows; }

    public void setSelectedRows(Object[] pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
    }
}
