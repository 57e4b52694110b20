/*
 * Holds one level of a tree of fields to log: a key for the level, its field keys, and child
 * levels under nextLeves. Both lists start empty, and callers fill them through the list
 * references the getters return.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录日志字段的一层：单据头或某个（子）分录的标识、本层要记录的字段和下级分录层
 */
public class LevelFieldsInfo {

    private String currentApKey;

    private List<String> fields = new ArrayList<>(8);

    private List<LevelFieldsInfo> nextLeves = new ArrayList<>(4);

    public LevelFieldsInfo(String currentApKey) {
        this.currentApKey = currentApKey;
    }

    public String getCurrentApKey() {
        return currentApKey;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<LevelFieldsInfo> getNextLeves() {
        return nextLeves;
    }
}
