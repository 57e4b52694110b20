/*
 * Fills a name column of an entry grid from a column that holds field keys. entryTranslate walks
 * every row of the entry in the data model and writes the translated names. headToEntryTranslate
 * first works out the entity from a header field and then delegates to entryTranslate. translate
 * turns each comma-separated key into the field's localized display name, prefixed with the
 * entry's name when the key carries an entry prefix.
 */
package kd.mpscmm.msbd.common.trans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 字段翻译：分录上保存字段标识的列（可为逗号分隔的多个标识），翻译成字段名称写入名称列
 */
public class FieldFormTranslator {

    private final IDataModel model;

    private FieldFormTranslator(IDataModel model) {
        this.model = model;
    }

    public static FieldFormTranslator create(IDataModel model) {
        return new FieldFormTranslator(model);
    }

    /**
     * 按给定实体翻译分录每行的字段标识；只填名称列，不触发值更新事件
     */
    public void entryTranslate(String entry, MainEntityType entityType, String noField, String nameField) {
        // The row count is read once, before the loop.
        int rowCount = model.getEntryRowCount(entry);
        // Values set between beginInit and endInit fire no change events. The finally block
        // ensures endInit runs even when a translation throws.
        model.beginInit();
        try {
            for (int row = 0; row < rowCount; row++) {
                Object no = model.getValue(noField, row);
                // Rows whose key column is empty keep their current name.
                if (no != null && StringUtils.isNotBlank(no.toString())) {
                    model.setValue(nameField, translate(entityType, no.toString()), row);
                }
            }
        } finally {
            model.endInit();
        }
    }

    /**
     * 按表头实体字段所选的实体翻译分录每行的字段标识；表头未选实体时不翻译
     */
    public void headToEntryTranslate(String entry, String headEntityField, String noField, String nameField) {
        Object headEntity = model.getValue(headEntityField);
        String entityNumber = null;
        // A base-data value gives its number, or its primary key as text when the number is blank.
        // Any other non-null value is used in its string form.
        if (headEntity instanceof DynamicObject) {
            DynamicObject entityObj = (DynamicObject) headEntity;
            entityNumber = entityObj.getString("number");
            if (StringUtils.isBlank(entityNumber) && entityObj.getPkValue() != null) {
                entityNumber = entityObj.getPkValue().toString();
            }
        } else if (headEntity != null) {
            entityNumber = headEntity.toString();
        }
        // Nothing is translated when no entity number can be worked out.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        entryTranslate(entry, MetadataServiceHelper.getDataEntityType(entityNumber), noField, nameField);
    }

    /**
     * 逐个翻译逗号分隔的字段标识（可带实体前缀，如 billentry.qty，译为“分录名称.字段名称”）；找不到的字段保持原标识
     */
    private String translate(MainEntityType entityType, String fieldKeys) {
        List<String> names = new ArrayList<>(4);
        // Each piece is trimmed, and the names are joined with "," and no space. "billentry.qty,
        // remark" gives the entry's name, ".", the qty name, ",", then the remark name. An unknown
        // key such as "foo" stays "foo".
        for (String fieldKey : fieldKeys.split(",")) {
            String key = fieldKey.trim();
            // The property is looked up by the part after the last dot. The entry prefix is the
            // part before the first dot, so "a.b.qty" looks up qty and uses entry "a".
            String propName = key.contains(".") ? key.substring(key.lastIndexOf('.') + 1) : key;
            // A null entity type leaves every key untranslated.
            IDataEntityProperty property = entityType == null ? null : entityType.findProperty(propName);
            // A property whose localized name is missing or blank also keeps its key.
            if (property != null && property.getDisplayName() != null
                    && StringUtils.isNotBlank(property.getDisplayName().getLocaleValue())) {
                EntityType entryType = key.contains(".") ? entityType.getAllEntities().get(key.substring(0, key.indexOf('.'))) : null;
                String entryName = entryType == null || entryType.getDisplayName() == null ? null
                        : entryType.getDisplayName().getLocaleValue();
                String name = property.getDisplayName().getLocaleValue();
                // When the prefix names none of the entity's entries, or that entry has no name,
                // only the field name is used.
                names.add(StringUtils.isNotBlank(entryName) ? entryName + '.' + name : name);
            } else {
                names.add(key);
            }
        }
        return String.join(",", names);
    }
}
