// Stand-in for the host platform: the grid of a list; its selection is what the host selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int refreshCount;

    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

    /** The entity of the bills listed (the list view's). */
    public String getBillFormId() { return view == null ? null : view.getEntityId(); }

    /** Stand-in: the user selects these rows; the first becomes the current row. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
        currentSelectedRow = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() { return currentSelectedRow; }
    public Object getFocusRowPkId() { return currentSelectedRow == null ? null : currentSelectedRow.getPrimaryKeyValue(); }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public void refresh() { refreshCount++; }

    /** Stand-in: fires a hyperlink click to the registered listeners. */
    public HyperLinkClickEvent hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
        return e;
    }
}
