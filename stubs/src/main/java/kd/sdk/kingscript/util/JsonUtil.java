// Stand-in for the host platform: JSON text to a fastjson object.
package kd.sdk.kingscript.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {
    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }
}
