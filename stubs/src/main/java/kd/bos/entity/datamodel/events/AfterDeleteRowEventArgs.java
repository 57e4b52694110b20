// Stand-in for the host platform: rows being deleted from an entry (the entry, the rows and their indexes).
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;

public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public IDataEntityProperty getEntryProp() { return entryProp; }
    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }

    public int[] getRowIndexs() {
        int[] rows = new int[rowDataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = rowDataEntities[i].getRowIndex();
        }
        return rows;
    }
}
