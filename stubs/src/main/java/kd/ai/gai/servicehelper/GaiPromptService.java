// Stand-in for the host platform: a PLAIN STAND-IN for the AI cloud's generative prompt service (no language model
// runs here, and no served package can structure text as one would). The prompt is the store's gai_prompt object with
// that id; each row of its entry "fields" (key, pattern: a regular expression whose first group is the value) is
// applied to every line of the input; a line where all patterns match gives one JSON object {key: value, …}. The
// reply is {status: true, data: {llmValue: the JSON array of those objects}}; no such prompt gives status false with
// errMsg. The variables are not used.
package kd.ai.gai.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class GaiPromptService {

    public Map<String, Object> syncCall(Long promptId, String input, Map<String, String> variables) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObject prompt = Store.reference("gai_prompt", promptId);
        if (prompt == null) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", "Prompt " + promptId + " does not exist.");
            return result;
        }
        JSONArray objects = new JSONArray();
        for (String line : (input == null ? "" : input).split("\\r?\\n")) {
            JSONObject object = new JSONObject(true);
            for (DynamicObject field : prompt.getDynamicObjectCollection("fields")) {
                Matcher m = Pattern.compile(field.getString("pattern")).matcher(line);
                if (!m.find()) {
                    object = null;
                    break;
                }
                object.put(field.getString("key"), m.groupCount() > 0 ? m.group(1) : m.group());
            }
            if (object != null && !object.isEmpty()) {
                objects.add(object);
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("llmValue", objects.toJSONString());
        result.put("status", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
