// Stand-in for the host platform: one row of a bill as the conversion tracker names it (table, bill, entry row).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;
    private final Long mainTableId;

    public BFRowId(Long tableId, Long billId, Long entryId, Long mainTableId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
        this.mainTableId = mainTableId;
    }

    public Long getTableId() { return tableId; }
    public Long getBillId() { return billId; }
    public Long getEntryId() { return entryId; }
    public Long getMainTableId() { return mainTableId; }
}
