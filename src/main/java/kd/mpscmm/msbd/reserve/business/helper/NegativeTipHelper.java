/*
 * Flattens a JSON array of negative-stock details into one line per entry, giving the bill and
 * then its quantity text.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 负库存提示的简短形式：明细列表（JSON，每项 bill 与 qty）逐行“单据：数量说明”
 */
public class NegativeTipHelper {

    private NegativeTipHelper() {
    }

    public static String dealSimpleMsg(String json) {
        // Null or whitespace-only input gives an empty string without parsing.
        if (json == null || json.trim().isEmpty()) {
            return "";
        }
        JSONArray rows = JSON.parseArray(json);
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A newline goes before every line after the first, so there is no trailing newline.
            // Example: [{"bill":"A","qty":"2"},{"bill":"B","qty":"1"}] becomes "A：2" and "B：1" on
            // two lines.
            if (msg.length() > 0) {
                msg.append('\n');
            }
            msg.append(row.getString("bill")).append('：').append(row.getString("qty"));
        }
        return msg.toString();
    }
}
