/*
 * Holds a two-way field mapping between a business object and a standard model, built either from
 * a stored mapping configuration's entry rows or, for a balance entity with no configuration, from
 * metadata by getDefaultColsMap. Every pair goes through put, which writes both maps at once so
 * that lookups work from either side.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 一个预留映射配置（msmod_reservemapping）：业务对象字段与标准模型字段的对应关系。
 * balColMap 为 标准字段 -> 业务字段，billColMap 为 业务字段 -> 标准字段。
 */
public class ColsMap {

    /** 没有映射配置时余额表的默认映射：标准预留数量字段对应余额表的锁定数量字段 */
    private static final String[][] DEFAULT_COLS = {{"materiel", "material"}, {"reserve_base_qty", "lockbaseqty"},
            {"reserve_qty", "lockqty"}, {"reserve_qty2nd", "lockqty2nd"}};

    /**
     * Keyed by standard field. It is handed out directly by getBalColMap, so changes a caller
     * makes to the returned map change this object.
     */
    private final Map<String, String> balColMap = new HashMap<>(16);
    /**
     * The reverse of balColMap, keyed by business field, and also returned directly by its getter.
     */
    private final Map<String, String> billColMap = new HashMap<>(16);
    private String mapNumber;
    private String mapName;
    private Object mapId;

    public ColsMap() {
    }

    /** 由映射配置构造：分录 entryentity 的 stdfield/billfield */
    public ColsMap(DynamicObject mapping) {
        this.mapNumber = mapping.getString("number");
        this.mapName = mapping.getString("name");
        this.mapId = mapping.getPkValue();
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            // Rows with a blank standard or business field are dropped by put, not stored.
            put(row.getString("stdfield"), row.getString("billfield"));
        }
    }

    public void put(String stdCol, String billCol) {
        // A pair with either side null or empty is ignored, so neither map ever holds blank keys
        // or values.
        if (stdCol == null || stdCol.isEmpty() || billCol == null || billCol.isEmpty()) {
            return;
        }
        // Reusing a standard field overwrites its entry in balColMap, but the earlier business
        // field stays as a key in billColMap.
        balColMap.put(stdCol, billCol);
        billColMap.put(billCol, stdCol);
    }

    public Map<String, String> getBalColMap() {
        return balColMap;
    }

    public Map<String, String> getBillColMap() {
        return billColMap;
    }

    public String getByBalCol(String stdCol) {
        return balColMap.get(stdCol);
    }

    public String getMapNumber() {
        return mapNumber;
    }

    public String getMapName() {
        return mapName;
    }

    public Object getMapId() {
        return mapId;
    }

    /**
     * 余额表的默认映射：标准库存字段中余额表上同名的字段，物料对应 material，预留数量对应锁定数量
     */
    public static ColsMap getDefaultColsMap(String bal) {
        ColsMap colsMap = new ColsMap();
        MainEntityType balType = EntityMetadataCache.getDataEntityType(bal);
        MainEntityType stdType = EntityMetadataCache.getDataEntityType("msmod_std_inv_field");
        // First pass: every standard inventory field that also exists on the balance entity maps
        // to itself.
        for (IDataEntityProperty std : stdType.getFields().values()) {
            if (balType.findProperty(std.getName()) != null) {
                colsMap.put(std.getName(), std.getName());
            }
        }
        // Second pass runs after the first, so these pairs override it. Example: if the balance
        // entity has lockbaseqty, reserve_base_qty maps to lockbaseqty and lockbaseqty maps back
        // to reserve_base_qty. Pairs whose balance field is absent are skipped.
        for (String[] col : DEFAULT_COLS) {
            if (balType.findProperty(col[1]) != null) {
                colsMap.put(col[0], col[1]);
            }
        }
        return colsMap;
    }
}
