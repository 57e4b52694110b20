// Stand-in for the host platform: what an operation hands back to the user for an interaction: a short message and
// the form to show with its parameters.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {
    private String simpleMessage;
    private String custShowFormId;
    private final Map<String, Object> custShowParameter = new HashMap<>();

    public String getSimpleMessage() { return simpleMessage; }
    public void setSimpleMessage(String simpleMessage) { this.simpleMessage = simpleMessage; }
    public void setCustShowFormId(String custShowFormId) { this.custShowFormId = custShowFormId; }
    public Map<String, Object> getCustShowParameter() { return custShowParameter; }
}
