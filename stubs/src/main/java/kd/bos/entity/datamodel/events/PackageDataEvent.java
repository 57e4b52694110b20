// Stand-in for the host platform: one grid row being packaged for the client; a listener may give it its own
// combo items or a format value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final DynamicObject rowData;
    private List<?> comboList;

    public PackageDataEvent(Object source, int rowIndex, DynamicObject rowData) {
        super(source);
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public int getRowIndex() { return rowIndex; }
    public List<?> getComboList() { return comboList; }
    public void setComboList(List<?> comboList) { this.comboList = comboList; }
}
