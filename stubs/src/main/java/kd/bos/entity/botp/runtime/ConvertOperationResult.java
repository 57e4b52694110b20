// Stand-in for the host platform: the result of a push: success, message, reports on source bills and rows not
// converted, and the target bills made (not saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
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

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    /** The target bills; the loader is given them to fill their references. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refLoader, DynamicObjectType type) {
        refLoader.fillReferenceData(targetDataObjects.toArray(), type);
        return new ArrayList<>(targetDataObjects);
    }
}
