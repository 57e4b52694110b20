package kd.mpscmm.msbd.reserve;

import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Input for the reserve/lock diagnosis: balance rows (t_im_inv_realbalance and its lock part) and reserve records. */
public final class BalanceData {

    /**
     * All SQL here goes through the scm route, the same one ReserveWorld reads.
     */
    private static final DBRoute SCM = DBRoute.of("scm");

    private BalanceData() {
    }

    /** The balance entity of the input, im_inv_realbalance, keeps its rows in t_im_inv_realbalance(_a). */
    public static void balanceTable() {
        // Points the entity at the table the inserts below write, so entity reads and SQL share
        // the rows.
        MetadataServiceHelper.getDataEntityType("im_inv_realbalance").setAlias("t_im_inv_realbalance");
    }

    /** A balance with base, unit and second quantities equal (qty2nd 0), and its locks. */
    public static void balance(long id, String keycol, int qty, int lockQty) {
        // Passes qty as both the unit and base quantity, and lockQty as both locks.
        balance(id, keycol, qty, qty, lockQty, lockQty);
    }

    /** A balance whose unit differs from its base unit (qty2nd 0), and its locks. */
    public static void balance(long id, String keycol, int qty, int baseQty, int lockQty, int lockBaseQty) {
        // Both tables share fid; the _a row carries the locks, and lock() finds nothing without
        // it.
        DB.execute(SCM, "insert into t_im_inv_realbalance (fid, fkeycol, fqty, fbaseqty, fqty2nd) values (?, ?, ?, ?, ?)",
                new Object[] {id, keycol, new BigDecimal(qty), new BigDecimal(baseQty), BigDecimal.ZERO});
        DB.execute(SCM, "insert into t_im_inv_realbalance_a (fid, flockqty, flockbaseqty, flockqty2nd) values (?, ?, ?, ?)",
                new Object[] {id, new BigDecimal(lockQty), new BigDecimal(lockBaseQty), BigDecimal.ZERO});
    }

    /** A reserve record of bill {@code billNo} on balance {@code balId}, unit and base quantity {@code qty}. */
    public static void record(long id, long balId, String billNo, int qty) {
        // Derived ids: record 3 gets bill 30 and entry 300; material is always 9001 and qty2nd 0.
        DB.execute(SCM, "insert into t_msmod_reserverecord (fid, f_bill_obj_id, f_bill_id, f_billentry_id, f_bill_no, f_bal_obj_id, "
                + "f_bal_id, f_s_materiel, f_qty, f_base_qty, f_qty2nd) values (?, 'sm_salorder', ?, ?, ?, 'im_inv_realbalance', ?, 9001, ?, ?, 0)",
                new Object[] {id, id * 10, id * 100, billNo, balId, new BigDecimal(qty), new BigDecimal(qty)});
    }

    /** "lockqty/lockbaseqty" of a balance. */
    public static String lock(long balId) {
        // Gives null when no lock row exists; stripTrailingZeros turns 5.00 into "5", and
        // toPlainString keeps 10 from printing as 1E+1.
        return DB.query(SCM, "select flockqty, flockbaseqty from t_im_inv_realbalance_a where fid = ?", new Object[] {balId},
                rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() + "/"
                        + rs.getBigDecimal(2).stripTrailingZeros().toPlainString() : null);
    }

    /** "qty/base_qty" of a reserve record. */
    public static String reserved(long recordId) {
        return DB.query(SCM, "select f_qty, f_base_qty from t_msmod_reserverecord where fid = ?", new Object[] {recordId},
                rs -> rs.next() ? rs.getBigDecimal(1).stripTrailingZeros().toPlainString() + "/"
                        + rs.getBigDecimal(2).stripTrailingZeros().toPlainString() : null);
    }
}
