// Stand-in for the host platform: an open list; its selection is what the host selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    void refresh();

    /** The list's model; the stand-in list model is the form's model (its entity type is the bill's). */
    kd.bos.entity.datamodel.IDataModel getListModel();
}
