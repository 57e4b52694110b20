// Stand-in for the host platform: one entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Pairs an entry row with its index; the two-argument constructor sets parent index -1.
 */
public class RowDataEntity {
    private final int rowIndex;
    private final int parentRowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this(rowIndex, -1, dataEntity);
    }

    public RowDataEntity(int rowIndex, int parentRowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() { return rowIndex; }
    public int getParentRowIndex() { return parentRowIndex; }
    public DynamicObject getDataEntity() { return dataEntity; }
}
