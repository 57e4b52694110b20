// Stand-in for the host platform: design-time entity metadata from metadata/<id>.json: one Field per field
// (header and entries, in file order) and one EntryEntity per entry; "daterange" fields give DateRangeField.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private LocaleString name;

    public EntityMetadata(String id, JSONObject json) {
        this.id = id;
        this.key = id;
        if (json != null) {
            name = new LocaleString(json.getString("name"));
            addFields(json.getJSONObject("fields"), null, items);
            addEntries(json.getJSONObject("entries"));
        }
    }

    private void addEntries(JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryEntity entry = new EntryEntity();
            entry.setId(key);
            entry.setKey(key);
            entry.setName(new LocaleString(e.getString("name") != null ? e.getString("name") : key));
            items.add(entry);
            List<EntityItem<?>> own = new ArrayList<>();
            addFields(e.getJSONObject("fields"), key, own);
            entry.getItems().addAll(own);
            items.addAll(own);
            addEntries(e.getJSONObject("entries"));
        }
    }

    private static void addFields(JSONObject fields, String parentId, List<EntityItem<?>> out) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            Field<?> field;
            if ("daterange".equals(f.getString("type"))) {
                DateRangeField range = new DateRangeField();
                range.setStartDateFieldKey(f.getString("start"));
                range.setEndDateFieldKey(f.getString("end"));
                field = range;
            } else {
                field = new Field<Object>();
            }
            field.setId(key);
            field.setKey(key);
            field.setParentId(parentId);
            field.setName(new LocaleString(f.getString("name") != null ? f.getString("name") : key));
            field.setBizDataType(f.getString("bizDataType"));
            field.setExt(f.getBooleanValue("ext"));
            field.setFieldName(f.getString("column"));
            field.setMustInput(f.getBooleanValue("mustInput"));
            out.add(field);
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public LocaleString getName() {
        return name;
    }
}
