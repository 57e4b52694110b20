// Stand-in for the host platform: which operation types work on the entity's data (as opposed to form-only
// operations such as refresh or close). The stand-in knows the data operations it carries out or runs plug-ins for.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS = new HashSet<>(Arrays.asList("save", "delete", "submit",
            "unsubmit", "audit", "unaudit", "enable", "disable", "donothing", "statusconvert"));

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && ENTITY_OPERATIONS.contains(operationType);
    }
}
