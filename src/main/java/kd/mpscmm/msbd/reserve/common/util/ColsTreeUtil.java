/*
 * Turns the data returned by the field tree selection page into a fastjson array.
 */
package kd.mpscmm.msbd.reserve.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 字段树选择页面的返回数据处理
 */
public class ColsTreeUtil {

    private ColsTreeUtil() {
    }

    /**
     * 字段树选择页面返回的节点（id 为字段标识，text 为字段名称）；未选择时返回 null
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return null;
        }
        // An array is returned as is; a string is parsed directly, and any other object is
        // serialized to JSON first and parsed back.
        if (returnData instanceof JSONArray) {
            return (JSONArray) returnData;
        }
        String json = returnData instanceof String ? (String) returnData : JSON.toJSONString(returnData);
        return JSON.parseArray(json);
    }
}
