// Stand-in for the host platform: the balance framework's update of a balance table by a bill operation. It applies
// the bill entries' quantity changes to the balance rows (by key column; committed at once, and undone when a hook
// fails, as the framework's rollback would), then calls the balance-update hooks registered under the key
// "balancehook" (values "<class>#<static method>" taking a BalanceUpdateArgs) with the context, the rule and the
// snapshot rows (each entry's fbillid, fentryid, fbillno, fentryseq, fkeycol and the balance's quantities after it).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Balances {
    private static final String[] QTY = {"baseqty", "qty", "qty2nd"};

    private Balances() {
    }

    /** entryRows: fbillid, fentryid, fbillno, fentryseq, fkeycol and the signed changes baseqty, qty, qty2nd. */
    public static void update(UpdateRule rule, String op, List<Map<String, Object>> entryRows) {
        MainEntityType bal = EntityMetadataCache.getDataEntityType(rule.getBalanceNo());
        DBRoute route = DBRoute.of(bal.getDBRouteKey());
        String keyCol = bal.findProperty("keycol").getAlias();
        StringBuilder sql = new StringBuilder("update " + bal.getAlias() + " set ");
        for (int i = 0; i < QTY.length; i++) {
            String c = bal.findProperty(QTY[i]).getAlias();
            sql.append(i == 0 ? "" : ", ").append(c).append(" = ").append(c).append(" + ?");
        }
        sql.append(" where ").append(keyCol).append(" = ?");
        List<Object[]> forward = new ArrayList<>();
        List<Object[]> back = new ArrayList<>();
        Set<Object> billIds = new LinkedHashSet<>();
        for (Map<String, Object> row : entryRows) {
            forward.add(new Object[] {dec(row.get("baseqty")), dec(row.get("qty")), dec(row.get("qty2nd")), row.get("fkeycol")});
            back.add(new Object[] {dec(row.get("baseqty")).negate(), dec(row.get("qty")).negate(), dec(row.get("qty2nd")).negate(),
                row.get("fkeycol")});
            billIds.add(row.get("fbillid"));
        }
        DB.executeBatch(route, sql.toString(), forward);
        List<Map<String, Object>> snap = new ArrayList<>();
        for (Map<String, Object> row : entryRows) {
            Map<String, Object> s = new LinkedHashMap<>(row);
            Object[] after = DB.query(route, "select " + bal.findProperty("baseqty").getAlias() + ", "
                + bal.findProperty("qty").getAlias() + ", " + bal.findProperty("qty2nd").getAlias() + " from " + bal.getAlias()
                + " where " + keyCol + " = ?", new Object[] {row.get("fkeycol")},
                rs -> rs.next() ? new Object[] {rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3)} : new Object[3]);
            for (int i = 0; i < QTY.length; i++) {
                s.put(QTY[i], after[i]);
            }
            snap.add(s);
        }
        BalanceUpdateArgs args = new BalanceUpdateArgs(new UpdateCtx(rule.getEntityNumber(), op, billIds), rule, snap);
        try {
            for (String hook : Registry.list("balancehook")) {
                String[] parts = hook.split("#");
                Class.forName(parts[0]).getMethod(parts[1], BalanceUpdateArgs.class).invoke(null, args);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            DB.executeBatch(route, sql.toString(), back);
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            DB.executeBatch(route, sql.toString(), back);
            throw new IllegalStateException("stand-in balance framework: cannot call hook: " + e, e);
        }
    }

    private static BigDecimal dec(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
