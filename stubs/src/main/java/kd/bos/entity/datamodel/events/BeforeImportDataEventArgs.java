// Stand-in for the host platform: one row of an import, before it goes into the model; a plug-in may cancel it
// with messages and keep afterImportData from firing.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() { return sourceData; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isFireAfterImportData() { return fireAfterImportData; }
    public void setFireAfterImportData(boolean fireAfterImportData) { this.fireAfterImportData = fireAfterImportData; }
    public void setCancelMessage(String message) { cancelMessages.add(message); }

    /** A message for a row and column of the import file. */
    public void addCancelMessage(int row, int col, String message) { cancelMessages.add(message); }

    public List<String> getCancelMessages() { return cancelMessages; }
}
