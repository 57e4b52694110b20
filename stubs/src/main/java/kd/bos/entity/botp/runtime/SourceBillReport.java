// Stand-in for the host platform: what a push reports on a source bill it could not (wholly) convert: the bill,
// the reason, and its source rows that were not converted.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final String failMessage;
    private final List<SourceRowReport> linkEntityRowReports = new ArrayList<>();

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    /** Which bill the report is on. */
    public String getRowInfo() {
        return "Source bill " + billId + ": ";
    }

    public String getFailMessage() {
        return failMessage;
    }

    public List<SourceRowReport> getLinkEntityRowReports() {
        return linkEntityRowReports;
    }

    @Override
    public String toString() {
        return getRowInfo() + failMessage;
    }
}
