// Stand-in for the host platform: deep copies of data entities (optionally without pks, to save as new).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return OrmUtils.clone(dataEntity, onlyDbProperty, clearPrimaryKeyValue);
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }
}
