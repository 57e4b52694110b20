// Stand-in for the host platform: a physical table of an entity (its header or one entry), with a fixed id per
// (entity, table key) for the life of the process.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableDefine {
    private static final Map<String, TableDefine> BY_KEY = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    private TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    /** Stand-in: the table of an entity's header (tableKey = the entity id) or entry. */
    public static synchronized TableDefine of(String entityNumber, String tableKey) {
        return BY_KEY.computeIfAbsent(entityNumber + "#" + tableKey, k -> {
            TableDefine t = new TableDefine((long) (BY_ID.size() + 1), entityNumber, tableKey);
            BY_ID.put(t.tableId, t);
            return t;
        });
    }

    /** Stand-in: the table with this id, or null. */
    public static TableDefine byId(Long tableId) {
        return tableId == null ? null : BY_ID.get(tableId);
    }

    public Long getTableId() { return tableId; }
    public String getEntityNumber() { return entityNumber; }
    public String getEntityKey() { return entityKey; }
}
