// Stand-in for the host platform: the data model of an open form. Its values live in one DynamicObject of the
// form's entity type (metadata, or open when undeclared); entry fields live in the rows of their entry. A
// field found in no declared entry is taken as the header's, unless a row index is given: then it belongs to
// the entry last touched (open types). Changes fire propertyChanged to the form's plug-ins unless inside
// beginInit/endInit.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final String entityId;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private boolean loaded;
    private String lastEntry;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();

    public FormModel(FormView view, String entityId) {
        this.view = view;
        this.entityId = entityId;
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.data = new DynamicObject(type);
    }

    public String getEntityId() { return entityId; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public DynamicObject getDataEntity() { return data; }

    /**
     * The argument is ignored in this stub, so the same object, entry rows included, comes back
     * either way; the platform's model takes includeEntry as whether the entry data is to be
     * included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override
    public IDataEntityProperty getProperty(String key) { return type.findProperty(key); }

    @Override
    public void createNewData() {
        createNewData(new DynamicObject(type));
    }

    @Override
    public void createNewData(DynamicObject dataEntity) {
        data = dataEntity;
        loaded = false;
        changed = false;
        currentRows.clear();
    }

    /** Loads the stored object with this pk; false (and new data) when there is none. */
    public boolean load(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityId);
        if (obj == null) {
            createNewData();
            return false;
        }
        createNewData(obj);
        loaded = true;
        return true;
    }

    @Override
    public boolean isDataLoaded() { return loaded; }

    /** The entry holding this field, or null for the header. */
    private String entryOf(String key, boolean rowGiven) {
        if (type.getProperty(key) != null || key.indexOf('.') > 0) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item != null && item.getProperty(key) != null) {
                    return p.getName();
                }
            }
        }
        return rowGiven ? lastEntry : null;
    }

    private DynamicObject target(String key, int rowIndex, boolean rowGiven) {
        String entry = entryOf(key, rowGiven);
        if (entry == null) {
            return data;
        }
        int row = rowGiven ? rowIndex : getEntryCurrentRowIndex(entry);
        return getEntryRowEntity(entry, row);
    }

    @Override
    public Object getValue(String key) {
        DynamicObject t = target(key, -1, false);
        return t == null ? null : t.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject t = target(key, rowIndex, rowIndex >= 0);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key, false);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject t = target(key, rowIndex, rowIndex >= 0);
        if (t == null) {
            throw new IndexOutOfBoundsException("no row " + rowIndex + " for field " + key);
        }
        Object old = t.get(key);
        setField(t, key, value);
        Object now = t.get(key);
        changed = true;
        if (initDepth == 0 && !same(old, now)) {
            IDataEntityProperty prop = t.getDataEntityType().getProperty(key);
            int row = t == data ? -1 : rowIndex;
            PropertyChangedArgs e = new PropertyChangedArgs(prop,
                    new ChangeData[] { new ChangeData(row, -1, t, old, now) });
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /** Whether a sub-entry declares the field (else the row/parent-row forms act on the field's own entry row). */
    private boolean inSubEntry(String key) {
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            for (IDataEntityProperty sp : item.getProperties().toArray(new IDataEntityProperty[0])) {
                if (sp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) sp)
                        .getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The sub-entry row holding a field: row rowIndex of the sub-entry under row parentRowIndex of its entry. */
    private DynamicObject subTarget(String key, int rowIndex, int parentRowIndex) {
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            for (IDataEntityProperty sp : item.getProperties().toArray(new IDataEntityProperty[0])) {
                if (sp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) sp)
                        .getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    DynamicObject parentRow = getEntryRowEntity(p.getName(), parentRowIndex);
                    DynamicObjectCollection rows = parentRow == null ? null
                            : parentRow.getDynamicObjectCollection(sp.getName());
                    return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
                }
            }
        }
        throw new IllegalArgumentException("no sub-entry declares field " + key + " on " + entityId);
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        if (!inSubEntry(key)) {
            return getValue(key, rowIndex);
        }
        DynamicObject t = subTarget(key, rowIndex, parentRowIndex);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        if (!inSubEntry(key)) {
            setValue(key, value, rowIndex);
            return;
        }
        DynamicObject t = subTarget(key, rowIndex, parentRowIndex);
        if (t == null) {
            throw new IndexOutOfBoundsException("no sub-entry row " + rowIndex + " for field " + key);
        }
        Object old = t.get(key);
        setField(t, key, value);
        Object now = t.get(key);
        changed = true;
        if (initDepth == 0 && !same(old, now)) {
            PropertyChangedArgs e = new PropertyChangedArgs(t.getDataEntityType().getProperty(key),
                    new ChangeData[] { new ChangeData(rowIndex, parentRowIndex, t, old, now) });
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /** Equal values, references by pk and numbers by value (no change event then). */
    /** Sets a field of the object; a decimal field set empty reads 0, as a new row's does. */
    private static void setField(DynamicObject t, String key, Object value) {
        t.set(key, value == null && t.getDataEntityType().getProperty(key) instanceof DecimalProp ? BigDecimal.ZERO : value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = entryKey;
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return count > 0 ? 0 : -1;
        }
        return row < count ? row : count - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return addRow(entryKey, getEntryRowCount(entryKey), row);
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return addRow(entryKey, rowIndex, new DynamicObject(rows.getDynamicObjectType()));
    }

    private int addRow(String entryKey, int rowIndex, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        IDataEntityProperty entryProp = type.getProperty(entryKey);
        RowDataEntity[] added = { new RowDataEntity(rowIndex, row) };
        if (initDepth == 0) {
            BeforeAddRowEventArgs before = new BeforeAddRowEventArgs(entryProp, added);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeAddRow(before);
            }
            if (before.isCancel()) {
                return -1;
            }
        }
        rows.add(rowIndex, row);
        if (row.getDataEntityType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entryKey, rowIndex);
        changed = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs after = new AfterAddRowEventArgs(entryProp, added);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterAddRow(after);
            }
        }
        return rowIndex;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] { rowIndex });
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        IDataEntityProperty entryProp = type.getProperty(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<RowDataEntity> gone = new ArrayList<>();
        for (int i : sorted) {
            if (i >= 0 && i < rows.size()) {
                gone.add(new RowDataEntity(i, rows.get(i)));
            }
        }
        RowDataEntity[] goneRows = gone.toArray(new RowDataEntity[0]);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, goneRows);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        int[] goneIndexes = new int[goneRows.length];
        for (int k = goneRows.length - 1; k >= 0; k--) {
            goneIndexes[k] = goneRows[k].getRowIndex();
            rows.remove(goneIndexes[k]);
        }
        view.rowsRemoved(entryKey, goneIndexes);
        changed = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, goneRows);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRows.remove(entryKey);
        view.rowsRemoved(entryKey, null);
        changed = true;
    }

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    @Override
    public boolean getDataChanged() { return changed; }

    @Override
    public void setDataChanged(boolean changed) { this.changed = changed; }

    /**
     * An empty body in this stub, so nothing is written anywhere; the platform's model stores its
     * current data in the page's cache here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void putContextVariable(String key, Object value) { contextVariables.put(key, value); }

    @Override
    public Object getContextVariable(String key) { return contextVariables.get(key); }
}
