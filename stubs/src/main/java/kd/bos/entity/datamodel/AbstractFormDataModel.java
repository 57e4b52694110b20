// Stand-in for the host platform: base of form data models; batch row creation from a TableValueSetter.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int count = values.getCount();
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (String field : values.getFields()) {
                setValue(field, values.getValue(field, i), rows[i]);
            }
        }
        return rows;
    }
}
