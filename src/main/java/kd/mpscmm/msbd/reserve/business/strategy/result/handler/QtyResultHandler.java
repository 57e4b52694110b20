/*
 * Allocates supply rows to demand entries by base quantity, in row order. Both handle methods load
 * the dataset through readRows into mutable maps, then call allot, which keeps rows with positive
 * available quantity, optionally checks they cover the whole shortfall, and lowers each row's
 * balance as it takes from it. In the batch method the rows are shared, so later entries see what
 * earlier ones consumed. The single-entry method returns a fresh result, while the batch method
 * writes into each entry's own result, lock totals and grade.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 按数量分配供应：依供应顺序从可用量中取需求还差的基本数量。
 * partial 为 true 时可部分预留；为 false 时只有可用量能满足全部所差数量才预留。
 * 数量与辅助数量按需求分录的数量/基本数量比例换算。
 */
public class QtyResultHandler implements IResultHandler {

    /**
     * True lets allot reserve less than the shortfall; false makes it take nothing unless the
     * matched rows cover the whole shortfall.
     */
    private final boolean partial;

    public QtyResultHandler(boolean partial) {
        this.partial = partial;
    }

    @Override
    public EntryReserveResult handle(EntryReserveResult strategyResult, ReserveContext context, DataSet invDataSet,
            DynamicObject requestEntry, DynamicObject rule) {
        // A new result holds only this rule's supplies; the strategy result passed in is read but
        // not changed.
        EntryReserveResult ruleResult = new EntryReserveResult();
        ruleResult.setEntryId(strategyResult.getEntryId());
        ruleResult.setSeq(strategyResult.getSeq());
        // 策略之前的规则已占用的供应数量
        Map<Object, BigDecimal> used = new HashMap<>(8);
        for (StdInvResult inv : strategyResult.getStdInvResultList()) {
            // Sums base quantity per supply id, so a supply used by two earlier rules counts both
            // amounts; readRows subtracts these sums from each row's available quantity.
            used.merge(inv.getInvInfo().get("id"), inv.getBaseQty(), BigDecimal::add);
        }
        List<Map<String, Object>> rows = readRows(invDataSet, used);
        // Shortfall is the entry's total base quantity minus what earlier rules reserved, e.g. 100
        // minus 60 gives 40.
        BigDecimal need = context.getAllQty(requestEntry, "base_qty").subtract(strategyResult.getReservedBaseQty());
        // A null entry parameter makes allot skip the per-entry row match.
        allot(ruleResult, context, requestEntry, rows, null, need, rule);
        // Never FullSuccess here even when the shortfall is covered: any supply taken gives
        // PartSuccess, none gives Failed.
        ruleResult.setReserveResultType(ruleResult.getStdInvResultList().isEmpty() ? ReserveResultType.Failed
                : ReserveResultType.PartSuccess);
        return ruleResult;
    }

    @Override
    public void handle(List<RequestBillEntryParam> entryParams, ReserveContext context, DataSet invDataSet,
            DynamicObject rule, Long strategyId) {
        // Rows are read once with nothing subtracted; because allot lowers each row's balance in
        // place, entries later in the list get only what earlier ones left.
        List<Map<String, Object>> rows = readRows(invDataSet, new HashMap<>(0));
        for (RequestBillEntryParam entryParam : entryParams) {
            EntryReserveResult result = entryParam.getResult();
            // Entries already fully reserved keep their result and take no supply.
            if (ReserveResultType.FullSuccess == result.getReserveResultType()) {
                continue;
            }
            DynamicObject entry = entryParam.getBillEntry();
            // 默认预占量（已有预留）不再预留
            BigDecimal all = context.getAllQty(entry, "base_qty").subtract(entryParam.getDefaultQtyStore() == null
                    ? BigDecimal.ZERO : entryParam.getDefaultQtyStore().getLockBaseQty());
            // E.g. total 100, default lock 30, already reserved 50: all is 70 and need is 20.
            BigDecimal need = all.subtract(result.getReservedBaseQty());
            // Passing the entry parameter restricts rows to those its match accepts.
            List<StdInvResult> taken = allot(result, context, entry, rows, entryParam, need, rule);
            // Adds only this rule's new supplies to the lock totals, not those already in the
            // result.
            for (StdInvResult inv : taken) {
                entryParam.getQtyStore().addLockBaseQty(inv.getBaseQty());
                entryParam.getQtyStore().addLockQty(inv.getQty());
                entryParam.getQtyStore().addLockQty2end(inv.getQty2nd());
            }
            // Graded against all, the total less the default lock, so the default lock counts as
            // neither reserved nor needed.
            grade(result, all);
        }
    }

    /** 从供应行中为分录取数，结果加入 result，返回本次取到的供应 */
    private List<StdInvResult> allot(EntryReserveResult result, ReserveContext context, DynamicObject entry,
            List<Map<String, Object>> rows, RequestBillEntryParam entryParam, BigDecimal need, DynamicObject rule) {
        List<StdInvResult> taken = new ArrayList<>(4);
        // A zero or negative shortfall takes nothing and leaves the result as it is.
        if (need.signum() <= 0) {
            return taken;
        }
        List<Map<String, Object>> matched = new ArrayList<>(rows.size());
        BigDecimal available = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            // Skips rows emptied by earlier takes or earlier rules; available sums only the rows
            // that pass.
            if (((BigDecimal) row.get("avbbaseqty")).signum() > 0 && (entryParam == null || entryParam.match((Row) row.get("$row")))) {
                matched.add(row);
                available = available.add((BigDecimal) row.get("avbbaseqty"));
            }
        }
        // In all-or-nothing mode, e.g. need 40 with 30 available returns no supply and leaves the
        // rows unchanged.
        if (!partial && available.compareTo(need) < 0) {
            return taken;
        }
        // Entry totals used to convert each base take into main and auxiliary units.
        BigDecimal baseQty = context.getAllQty(entry, "base_qty");
        BigDecimal qty = context.getAllQty(entry, "qty");
        BigDecimal qty2nd = context.getAllQty(entry, "aux_qty");
        boolean predict = rule.getBoolean("ispredict");
        for (Map<String, Object> row : matched) {
            if (need.signum() <= 0) {
                break;
            }
            // Takes the smaller of the shortfall and the row's balance, e.g. need 40 over rows of
            // 25 and 30 takes 25 then 15, leaving the second row at 15.
            BigDecimal take = need.min((BigDecimal) row.get("avbbaseqty"));
            // Written back into the shared row map so later allot calls on the same rows see the
            // reduced balance.
            row.put("avbbaseqty", ((BigDecimal) row.get("avbbaseqty")).subtract(take));
            need = need.subtract(take);
            StdInvResult inv = new StdInvResult();
            inv.setBaseQty(take);
            inv.setQty(scale(take, qty, baseQty));
            inv.setQty2nd(scale(take, qty2nd, baseQty));
            inv.setPredict(predict);
            // Copies the row's columns, drops the Row reference used only for matching, and adds
            // the supply fields; entryid repeats the row's id.
            Map<String, Object> invInfo = new HashMap<>(row);
            invInfo.remove("$row");
            invInfo.put("source_type", "1");
            invInfo.put("entryid", row.get("id"));
            invInfo.put("aggid", 0L);
            inv.setInvInfo(invInfo);
            taken.add(inv);
            // Added both to the returned list and to the result, whose three totals grow by this
            // supply's quantities.
            result.getStdInvResultList().add(inv);
            result.setReservedBaseQty(result.getReservedBaseQty().add(inv.getBaseQty()));
            result.setReservedQty(result.getReservedQty().add(inv.getQty()));
            result.setReservedQty2nd(result.getReservedQty2nd().add(inv.getQty2nd()));
        }
        return taken;
    }

    private static BigDecimal scale(BigDecimal take, BigDecimal qty, BigDecimal baseQty) {
        // A zero total base quantity would divide by zero, so it yields zero, as does a null
        // quantity.
        if (baseQty.signum() == 0 || qty == null) {
            return BigDecimal.ZERO;
        }
        // Equal totals mean a one-to-one ratio, so the take is returned unscaled.
        if (qty.compareTo(baseQty) == 0) {
            return take;
        }
        // Proportional conversion at ten decimals, half up, trailing zeros removed: take 15 with
        // qty 200 over base 100 gives 30.
        return take.multiply(qty).divide(baseQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** 与策略引擎相同的评级：未预留为失败，少于需求为部分，否则全部 */
    private static void grade(EntryReserveResult result, BigDecimal all) {
        // Nothing reserved gives Failed with a localized message.
        if (result.getReservedBaseQty().signum() <= 0) {
            result.setErrorMsg(ResManager.loadKDString("未找到可用库存。", "StrategyEngine_0", "mpscmm-mscommon-reserve"));
            result.setReserveResultType(ReserveResultType.Failed);
        } else if (result.getReservedBaseQty().compareTo(all) < 0) {
            result.setReserveResultType(ReserveResultType.PartSuccess);
            result.setErrorMsg("");
        } else {
            result.setReserveResultType(ReserveResultType.FullSuccess);
            result.setErrorMsg("");
        }
    }

    /** 供应行：各列值，可用基本数量减去已占用的，原行（$row，匹配用） */
    private static List<Map<String, Object>> readRows(DataSet invDataSet, Map<Object, BigDecimal> used) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // Every column of each row is copied into the map under its own name.
        String[] fields = invDataSet.getRowMeta().getFieldNames();
        for (Row row : invDataSet) {
            Map<String, Object> values = new HashMap<>(fields.length + 2);
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            // Available base quantity less what earlier rules took from the same id; it can reach
            // zero or below, and allot then skips the row.
            BigDecimal avb = row.getBigDecimal("avbbaseqty");
            BigDecimal usedQty = used.get(row.get("id"));
            values.put("avbbaseqty", usedQty == null ? avb : avb.subtract(usedQty));
            // Keeps the original Row so RequestBillEntryParam.match can test it in allot.
            values.put("$row", row);
            rows.add(values);
        }
        return rows;
    }
}
