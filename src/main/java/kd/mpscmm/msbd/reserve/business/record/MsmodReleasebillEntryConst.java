/*
 * Holds the entry name of the release bill and builds entry-qualified field paths from it; for
 * example, qty becomes entryentity.qty.
 */
package kd.mpscmm.msbd.reserve.business.record;

/**
 * 预留释放单（msmod_releasebill）分录字段
 */
public class MsmodReleasebillEntryConst {

    public static final String ENTRY = "entryentity";

    private MsmodReleasebillEntryConst() {
    }

    /** 分录字段的全名，如 qty -> entryentity.qty */
    public static String getEntryField(String field) {
        return ENTRY + "." + field;
    }
}
