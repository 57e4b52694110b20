/*
 * Builds the JSON text for one header or entry row of a change resume. Callers set the key values,
 * add fields with setLogFieldInfo, and then call formatJson() to get the row object. The overload
 * formatJson(childrenJson) wraps row texts that are already joined into a "caption":[...] member
 * for the entry. Fields appear in the output in the order they were added.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 变更简历中的单据头或一行分录：{"key_id","key_name","key_line","key_flag","key_displayfieldname",
 * 字段标识:{"isequals","fieldname","oldvalue","newvalue"}...}；
 * 一个分录的所有行由 formatJson(行json) 放在 "分录标识":[...] 下
 */
public class ChangeResumeLogInfo {

    private String keyId;

    private String keyName;

    private String keyLine;

    private String keyFlag;

    private String keyDisplayFieldName;

    /**
     * Read only by formatJson(String), which uses it as the member name of an entry's row array.
     */
    private String key_caption;

    /**
     * Keeps insertion order. Adding the same field key again replaces the earlier info but keeps
     * its original position.
     */
    private Map<String, ChangeResumeLogFieldInfo> logFieldInfos = new LinkedHashMap<>(16);

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setKeyLine(String keyLine) {
        this.keyLine = keyLine;
    }

    public void setKeyFlag(String keyFlag) {
        this.keyFlag = keyFlag;
    }

    public void setKeyDisplayFieldName(String keyDisplayFieldName) {
        this.keyDisplayFieldName = keyDisplayFieldName;
    }

    public void setKey_caption(String key_caption) {
        this.key_caption = key_caption;
    }

    public void setLogFieldInfo(String fieldKey, ChangeResumeLogFieldInfo logFieldInfo) {
        logFieldInfos.put(fieldKey, logFieldInfo);
    }

    /**
     * 单据头或分录行的json对象
     */
    public String formatJson() {
        // An ordered JSONObject, so the five key_ members come first and the fields follow in the
        // order they were added.
        JSONObject json = new JSONObject(true);
        json.put("key_id", keyId);
        json.put("key_name", keyName);
        json.put("key_line", keyLine);
        json.put("key_flag", keyFlag);
        json.put("key_displayfieldname", keyDisplayFieldName);
        for (Map.Entry<String, ChangeResumeLogFieldInfo> entry : logFieldInfos.entrySet()) {
            ChangeResumeLogFieldInfo info = entry.getValue();
            JSONObject field = new JSONObject(true);
            field.put("isequals", info.getIsequals());
            field.put("fieldname", info.getFieldname());
            field.put("oldvalue", info.getOldValue());
            field.put("newvalue", info.getNewValue());
            // A field key equal to one of the key_ names overwrites that member.
            json.put(entry.getKey(), field);
        }
        // WriteMapNullValue keeps null members; for example, an unset key_flag is written as
        // "key_flag":null instead of being left out.
        return JSONObject.toJSONString(json, SerializerFeature.WriteMapNullValue);
    }

    /**
     * 一个分录的所有行：以分录标识为键的数组成员
     */
    public String formatJson(String childrenJson) {
        // Returns a member fragment, not a complete object. Caption billentry with childrenJson
        // {"a":1},{"b":2} gives "billentry":[{"a":1},{"b":2}]. A null childrenJson gives an empty
        // array, and a null caption gives null as the name.
        return JSONObject.toJSONString(key_caption) + ":[" + (childrenJson == null ? "" : childrenJson) + "]";
    }
}
