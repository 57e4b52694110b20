// Stand-in for the host platform: the result of a push: success, message, per-bill reports and the target bills
// made (not saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<String> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    /** The target bills; the loader is given them to fill their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
            DynamicObjectType type) {
        refLoader.accept(targetDataObjects.toArray(), type);
        return new ArrayList<>(targetDataObjects);
    }
}
