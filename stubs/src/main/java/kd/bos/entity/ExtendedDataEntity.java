// Stand-in for the host platform: an object handed to validators, with its index in the operation's batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private int subRowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex);
        this.subRowIndex = subRowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The bill number of the object (its type's bill number field, else "billno"). */
    public String getBillNo() {
        DynamicObject root = dataEntity;
        while (root.getParent() instanceof DynamicObject) {
            root = (DynamicObject) root.getParent();
        }
        String key = root.getDataEntityType() instanceof BillEntityType
            ? ((BillEntityType) root.getDataEntityType()).getBillNo() : "billno";
        return root.containsProperty(key) ? root.getString(key) : null;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
