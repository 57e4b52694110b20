// Stand-in for the host platform: what the balance framework hands a balance-update hook: the context, the rule, the
// balance rows the update touched (read from the balance entity by their key column) and the update's snapshot rows
// (one per bill entry: fbillid, fentryid, fkeycol, fbillno, fentryseq[, fperiod], and the balance's baseqty, qty,
// qty2nd after that entry).
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.MemDataSet;

public class BalanceUpdateArgs {
    private static final String[] SNAP_COLS = {"fbillid", "fentryid", "fkeycol", "fbillno", "fentryseq", "fperiod",
        "baseqty", "qty", "qty2nd"};
    private final UpdateCtx ctx;
    private final UpdateRule rule;
    private final List<Map<String, Object>> snapRows;

    public BalanceUpdateArgs(UpdateCtx ctx, UpdateRule rule, List<Map<String, Object>> snapRows) {
        this.ctx = ctx;
        this.rule = rule;
        this.snapRows = snapRows;
    }

    public UpdateCtx getCtx() { return ctx; }

    public UpdateRule getRule() { return rule; }

    /** The touched balance rows, the given properties (by property name). */
    public DataSet getBalData4NegativeCheck(String[] cols) {
        Set<Object> keys = new LinkedHashSet<>();
        for (Map<String, Object> row : snapRows) {
            keys.add(row.get("fkeycol"));
        }
        return QueryServiceHelper.queryDataSet(BalanceUpdateArgs.class.getName(), rule.getBalanceNo(),
            String.join(",", cols), new QFilter("keycol", "in", keys).toArray(), null);
    }

    /** The snapshot rows of the given balance keys: the selected columns and the quantity columns. */
    public DataSet getUpdatedSnapData(String[] selects, String[] qtyCols, String[] keys) {
        List<String> wanted = Arrays.asList(keys);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> row : snapRows) {
            if (wanted.contains(String.valueOf(row.get("fkeycol")))) {
                Object[] values = new Object[SNAP_COLS.length];
                for (int i = 0; i < SNAP_COLS.length; i++) {
                    values[i] = row.get(SNAP_COLS[i]);
                }
                rows.add(values);
            }
        }
        List<String> select = new ArrayList<>(Arrays.asList(selects));
        select.addAll(Arrays.asList(qtyCols));
        return new MemDataSet(SNAP_COLS, rows).select(select.toArray(new String[0]));
    }
}
