/*
 * Flattens API parameters into per-row objects, each holding the head map plus one entry row, or
 * the head map alone. Reads and writes look in the head first and then in the entry. create builds
 * the list from one parameter set, and copy returns an object with its own map copies.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 集成拆单实体类对象【唯一】
 * <p>
 *     按分录拆分时，每条分录与表头map组成一个对象<br>
 *     表头是一条数据，那么直接使用表头map
 * </p>
 */

public class TileApiParams implements Cloneable {

    private Map<String, Object> headMap;

    private Map<String, Object> entryMap;

    private String entryKey;

    public TileApiParams(Map<String, Object> headMap) {

        this.headMap = headMap;
        // With no entry row, the head map doubles as the entry map, so both lookups hit the same
        // map.
        this.entryMap = headMap;
    }

    public TileApiParams(Map<String, Object> headMap, Map<String, Object> entryMap) {

        this.headMap = headMap;
        this.entryMap = entryMap;
    }

    public TileApiParams(Map<String, Object> headMap, Map<String, Object> entryMap, String entryKey) {

        this.headMap = headMap;
        this.entryMap = entryMap;
        this.entryKey = entryKey;
    }

    public Map<String, Object> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<String, Object> headMap) {
        this.headMap = headMap;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * 基于现有API参数映射信息进行参数解析：指定分录标识时，按该分录的每条数据生成一个对象；否则按传统API对象处理
     * @param billMap 头Map
     * @param entryMap 分录集合Map
     * @param entryNumber 需要进行集成分录标识，为空时，按传统API对象处理。
     * @return 集成拆单实体类集合
     */
    public static List<TileApiParams> create(Map<String, Object> billMap, Map<String, List<Map<String, Object>>> entryMap
            , String entryNumber) {

        List<TileApiParams> integrationObjectList = new LinkedList<>();
        // 1.指定了分录标识，那么集成拆单
        if (StringUtils.isNotEmpty(entryNumber)) {
            // 匹配到的分录，每条分录与头Map组成一个对象
            List<Map<String, Object>> entryList = entryMap.get(entryNumber);
            List<TileApiParams> objectList = entryList.stream()
                    .map(entryObject -> new TileApiParams(billMap, entryObject, entryNumber))
                    .collect(Collectors.toList());
            integrationObjectList.addAll(objectList);
        } else {
            // 2.传统API对象
            integrationObjectList.add(new TileApiParams(billMap));
        }

        return integrationObjectList;
    }

    /**
     * 参数对象取值
     * @param paramName 参数名称
     * @return 值
     */
    public Object getPropValue(String paramName) {

        // A head key holding null counts as absent, e.g. head {a: null} with entry {a: 2} returns
        // 2.
        Object value = headMap.get(paramName);
        if (value == null) {
            value = entryMap.get(paramName);
        }

        return value;
    }

    public void setPropValue(String paramName, Object val) {
        Object value = headMap.get(paramName);
        // Only an existing non-null value is replaced, in the head if it is there, else in the
        // entry. With head {a: 1} and entry {b: 2}, setting c adds nothing to either map.
        if (value == null) {
            value = entryMap.get(paramName);
            if (value != null) {
                entryMap.put(paramName, val);
            }
        } else {
            headMap.put(paramName, val);
        }
    }

    public TileApiParams copy() {

        // The copies are shallow: the maps are new but their values are shared. entryKey is not
        // carried over, and a head-only object ends up with two separate maps.
        Map<String, Object> newHeadMap = new HashMap<>(this.headMap);
        Map<String, Object> newEntryMap = new HashMap<>(this.entryMap);

        return new TileApiParams(newHeadMap, newEntryMap);
    }
}
