// Stand-in for the host platform: the bean types a DcJsonSerializer may read and write.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder {
    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.onlyDbProperty = onlyDbProperty;
        this.types = types;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }
}
