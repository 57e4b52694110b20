// Stand-in for the host platform: one selected row of a list (a bill's pk, optionally an entry row's pk).
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * Holds one list selection as plain mutable fields; isPkLongType is true only when the bill pk is
 * a Long, so a null or Integer pk gives false.
 */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;
    private String number;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String entryEntityKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.entryEntityKey = entryEntityKey;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public boolean isPkLongType() { return primaryKeyValue instanceof Long; }
    public void setPrimaryKeyValue(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) { this.entryPrimaryKeyValue = entryPrimaryKeyValue; }
    public String getEntryEntityKey() { return entryEntityKey; }
    public void setEntryEntityKey(String entryEntityKey) { this.entryEntityKey = entryEntityKey; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
