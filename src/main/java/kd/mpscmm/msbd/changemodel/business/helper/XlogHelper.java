/*
 * Groups the fields to be logged by bill structure and trims logged values to the log column
 * width. getLevelFields resolves the entity metadata and recursively builds a LevelFieldsInfo tree
 * from the header down through entries and sub-entries. The tree keeps only fields named in the
 * given set.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;

/**
 * 变更日志公共方法
 */
public class XlogHelper {

    /**
     * 日志原值、新值列的长度
     */
    private static final int MAX_VALUE_LENGTH = 255;

    /**
     * 按单据结构（单据头 → 分录 → 子分录）整理要记录日志的字段
     *
     * @param entityName 单据标识
     * @param logFields  记录日志的字段标识
     * @return 单据头一层；没有要记录的字段时为 null
     */
    public static LevelFieldsInfo getLevelFields(String entityName, Set<String> logFields) {
        if (entityName == null || logFields == null || logFields.isEmpty()) {
            return null;
        }
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        if (dt == null) {
            return null;
        }
        return buildLevel(dt, logFields);
    }

    private static LevelFieldsInfo buildLevel(IDataEntityType dt, Set<String> logFields) {
        LevelFieldsInfo level = new LevelFieldsInfo(dt.getName());
        for (IDataEntityProperty property : dt.getProperties()) {
            // Collection properties are never recorded as fields themselves. Only those whose item
            // type is an EntityType are descended into.
            if (property instanceof ICollectionProperty) {
                if (((ICollectionProperty) property).getItemType() instanceof EntityType) {
                    LevelFieldsInfo child = buildLevel(((ICollectionProperty) property).getItemType(), logFields);
                    // A child level with no fields and no deeper levels is dropped, so the tree
                    // keeps only branches that lead to a logged field.
                    if (!child.getFields().isEmpty() || !child.getNextLeves().isEmpty()) {
                        level.getNextLeves().add(child);
                    }
                }
            } else if (logFields.contains(property.getName())) {
                level.getFields().add(property.getName());
            }
        }
        return level;
    }

    /**
     * 截取显示值到日志列的长度
     */
    public static String subStringValue(String value) {
        // For example, a 300-character value keeps its first 255 characters, while null and
        // shorter values pass through unchanged.
        if (value == null || value.length() <= MAX_VALUE_LENGTH) {
            return value;
        }
        return value.substring(0, MAX_VALUE_LENGTH);
    }
}
