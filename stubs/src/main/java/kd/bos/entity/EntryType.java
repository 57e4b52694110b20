// Stand-in for the host platform: the row type of an entry (has "id" and "seq").
package kd.bos.entity;

import kd.bos.entity.property.IntegerProp;

public class EntryType extends EntityType {
    private IntegerProp seq;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
        seq = new IntegerProp();
        seq.setName("seq");
        addProperty(seq);
    }

    @Override
    protected boolean isSystemProperty(kd.bos.dataentity.metadata.IDataEntityProperty p) {
        return super.isSystemProperty(p) || p == seq;
    }
}
