// Stand-in for the host platform: whether an object came from the store and whether it changed.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean dirty;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
