package kd.mpscmm.msbd.reserve;

import static kd.mpscmm.msbd.reserve.ReserveData.save;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Store;

/**
 * Input for the reserve engine: the stock balance im_inv_realbalance (another app's entity, declared for the run and
 * kept in t_im_inv_realbalance with its locks in t_im_inv_realbalance_a), a demand entity, a reserve rule matching the
 * material, a strategy and a scheme.
 */
public final class ReserveWorld {

    public static final String BAL = "im_inv_realbalance";
    public static final String DEMAND = "sm_salorder";
    private static final DBRoute SCM = DBRoute.of("scm");

    private ReserveWorld() {
    }

    /** The balance entity, the entity objects, one rule (material = the demand field), a strategy (rule way A:
     * partial allowed, B: only in full) and a scheme for the demand bill. */
    public static void build(String ruleWay) {
        // bill_entry.materiel is the material field of the standard request bill.
        build(DEMAND, "bill_entry.materiel", ruleWay);
    }

    public static void build(String demand, String demandField, String ruleWay) {
        // Lock fields sit in table group "a", i.e. t_im_inv_realbalance_a, which lock() reads by
        // SQL.
        Store.declare(BAL, JSON.parseObject("{\"name\": \"即时库存\", \"table\": \"t_im_inv_realbalance\", \"fields\": {"
            + "\"keycol\": {\"type\": \"text\", \"column\": \"fkeycol\"}, \"org\": {\"type\": \"long\", \"column\": \"forgid\"},"
            + "\"material\": {\"type\": \"material\", \"column\": \"fmaterialid\"},"
            + "\"lotnum\": {\"type\": \"text\", \"column\": \"flotnum\"},"
            + "\"unit\": {\"type\": \"long\", \"column\": \"funitid\"}, \"baseunit\": {\"type\": \"long\", \"column\": \"fbaseunitid\"},"
            + "\"warehouse\": {\"type\": \"long\", \"column\": \"fwarehouseid\"},"
            + "\"baseqty\": {\"type\": \"qty\", \"column\": \"fbaseqty\"}, \"qty\": {\"type\": \"qty\", \"column\": \"fqty\"},"
            + "\"qty2nd\": {\"type\": \"qty\", \"column\": \"fqty2nd\"},"
            + "\"lockbaseqty\": {\"type\": \"qty\", \"column\": \"flockbaseqty\", \"tableGroup\": \"a\"},"
            + "\"lockqty\": {\"type\": \"qty\", \"column\": \"flockqty\", \"tableGroup\": \"a\"},"
            + "\"lockqty2nd\": {\"type\": \"qty\", \"column\": \"flockqty2nd\", \"tableGroup\": \"a\"}}}"));
        save("bos_entityobject", "{id:'" + BAL + "',number:'" + BAL + "',name:'即时库存'}");
        save("bd_material", "{id:9001,number:'M-9001',name:'螺钉'}");
        save("bos_entityobject", "{id:'" + demand + "',number:'" + demand + "',name:'需求单'}");
        // The rule compares the balance materiel with demandField on the demand bill.
        save("msmod_reserve_inv_rule", "{id:11,number:'R-MAT',name:'按物料',supsrcobj:'" + BAL + "',demandsrcobj:'" + demand
            + "',rule_entry:[{std_inv_col_no:'materiel',compare_type:'=',require_bill_col_no:'" + demandField + "'}]}");
        // A single rule at sequence 1; ruleWay decides whether partial reserves are allowed.
        save("msmod_reserve_strategy", "{id:21,number:'S-1',name:'按物料预留',rule_entry:[{rule_seq:1,reserve_inv_rule:11,"
            + "rule_way:'" + ruleWay + "'}]}");
        // autoreserve is on and the scheme is bound to the demand bill.
        save("msmod_reserve_scheme", "{id:31,number:'P-1',name:'销售预留',autoreserve:true,billobj:'" + demand
            + "',strategy_entry:[{strategy:21}]}");
    }

    /** A balance row of material 9001 (or another), its base and unit quantity and its lock. */
    public static void stock(long id, String keycol, long material, int qty, int lock) {
        // Warehouse 71 is the default.
        stock(id, keycol, material, qty, lock, 71);
    }

    /** The same in another warehouse. */
    public static void stock(long id, String keycol, long material, int qty, int lock, long warehouse) {
        // Base and unit quantity are equal, qty2nd is 0, org is 1, and both lock columns take
        // lock.
        save(BAL, "{id:" + id + ",keycol:'" + keycol + "',org:1,material:" + material + ",warehouse:" + warehouse + ",baseqty:" + qty
            + ",qty:" + qty + ",qty2nd:0,lockbaseqty:" + lock + ",lockqty:" + lock + ",lockqty2nd:0}");
    }

    /** A standard demand bill of the sales order {@code billId}: rows "material:baseQty", entry ids billId*10+row. */
    public static DynamicObject request(long billId, String billNo, boolean autoReserve, String... rows) {
        // For bill 7 the second row gets entry id 72; ids stay apart across bills only while a
        // bill has at most nine rows.
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // Each row is "material:qty"; a row without a quantity fails at r[1].
            String[] r = rows[i].split(":");
            entries.append(i == 0 ? "" : ",").append("{seq:").append(i + 1).append(",billentry_id:").append(billId * 10 + i + 1)
                .append(",materiel:").append(r[0]).append(",base_qty:").append(r[1]).append(",qty:").append(r[1])
                .append(",aux_qty:0}");
        }
        // Returned unsaved; bill_obj is always sm_salorder, whatever demand build was given.
        return ReserveData.obj("msmod_std_request_bill", "{bill_obj:'" + DEMAND + "',bill_id:" + billId + ",bill_no:'"
            + billNo + "',auto_reserve:" + autoReserve + ",bill_entry:[" + entries + "]}");
    }

    /** A mapping config (msmod_reservemapping) of a bill to a standard model: "stdfield=billfield" rows. */
    public static void mapping(long id, String bill, String std, String... rows) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // Each row is "stdfield=billfield"; only the text up to a second "=" is kept.
            String[] r = rows[i].split("=");
            entries.append(i == 0 ? "" : ",").append("{stdfield:'").append(r[0]).append("',billfield:'").append(r[1]).append("'}");
        }
        save("msmod_reservemapping", "{id:" + id + ",number:'MAP-" + id + "',name:'" + bill + "映射',billobj:'" + bill
            + "',stdobj:'" + std + "',entryentity:[" + entries + "]}");
    }

    /** An enabled reserve service config: the service group's number, the bill and its operations. */
    public static void serviceCfg(long id, String group, String bill, String ops) {
        // The group must already exist under that number, since the lookup result is used without
        // a check.
        long groupId = ((Number) kd.bos.servicehelper.QueryServiceHelper.queryOne("msmod_reserve_service_group", "id",
            new kd.bos.orm.query.QFilter("number", "=", group).toArray()).get("id")).longValue();
        save("msmod_reserve_service_cfg", "{id:" + id + ",number:'CFG-" + id + "',name:'" + group + "',group:" + groupId
            + ",billobject:'" + bill + "',billoperation:'" + ops + "',enable:'1'}");
    }

    /** The demand bill t001_reqbill (SO-1: material 9001, 8) reserved by its scheme, and the outbound bill entity
     * t001_outbill (its entries link to demand entries) with its release mapping and release service. */
    public static void demandAndOutbound() {
        // Rule way A allows partial reserves; the demand field is billentry.material of
        // t001_reqbill.
        build("t001_reqbill", "billentry.material", "A");
        // The bill qty feeds both base_qty and qty of the standard request.
        mapping(41, "t001_reqbill", "msmod_std_request_bill", "bill_entry=billentry", "bill_entry.base_qty=billentry.qty",
            "bill_entry.qty=billentry.qty");
        // SO-1 is bill 501 with entry 5011 of quantity 8, the target of a linked outbound.
        save("t001_reqbill", "{id:501,billno:'SO-1',billentry:[{id:5011,material:9001,qty:8}]}");
        // Outbound entries hold link rows naming the source table, bill id and entry id.
        Store.declare("t001_outbill", JSON.parseObject("{\"name\": \"测试出库单\", \"kind\": \"bill\", \"billNo\": \"billno\","
            + "\"fields\": {\"billno\": \"text\"}, \"entries\": {\"billentry\": {\"fields\": {\"material\": \"long\","
            + "\"qty\": \"qty\", \"baseqty\": \"qty\", \"qty2nd\": \"qty\"}, \"entries\": {\"billentry_lk\": {\"fields\": {"
            + "\"billentry_lk_stableid\": \"long\", \"billentry_lk_sbillid\": \"long\", \"billentry_lk_sid\": \"long\"}}}}}}"));
        save("bos_entityobject", "{id:'t001_outbill',number:'t001_outbill',name:'测试出库单'}");
        mapping(42, "t001_outbill", "msmod_releasebill", "billno=billno", "entryentity=billentry",
            "entryentity.qty=billentry.qty", "entryentity.baseqty=billentry.baseqty", "entryentity.qty2nd=billentry.qty2nd");
        // Releasing the reserve runs on the outbound bill's audit.
        serviceCfg(51, "ReleaseReserved", "t001_outbill", "audit");
    }

    /** An outbound bill of material 9001 and quantity qty; linked to the demand entry 5011 or not. */
    public static void outbound(long id, String billNo, int qty, boolean linked) {
        // The link's stableid is the table id of t001_reqbill.billentry, so a linked entry points
        // at bill 501, entry 5011.
        long table = kd.bos.entity.botp.runtime.TableDefine.of("t001_reqbill", "billentry").getTableId();
        // The entry id is id*10+1; an unlinked bill gets an empty link list.
        save("t001_outbill", "{id:" + id + ",billno:'" + billNo + "',billentry:[{id:" + (id * 10 + 1) + ",material:9001,qty:"
            + qty + ",baseqty:" + qty + ",qty2nd:0,billentry_lk:[" + (linked ? "{billentry_lk_stableid:" + table
            + ",billentry_lk_sbillid:501,billentry_lk_sid:5011}" : "") + "]}]}");
    }

    /** A call of the app's reserve micro-service, as the host dispatches it. */
    public static Object service(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", method, args);
    }

    /** "lockqty/lockbaseqty" of a balance row, read by SQL. */
    public static String lock(long balId) {
        return DB.query(SCM, "select flockqty, flockbaseqty from t_im_inv_realbalance_a where fid = ?", new Object[] {balId},
            rs -> rs.next() ? plain(rs.getBigDecimal(1)) + "/" + plain(rs.getBigDecimal(2)) : null);
    }

    /** The reserve records "billentry_id:bal_id:base_qty", ordered, read by SQL. */
    public static String records() {
        // Ordered, so the string is stable, e.g. "11:1:5 12:2:3"; it is empty when there are no
        // records.
        return DB.query(SCM, "select f_billentry_id, f_bal_id, f_base_qty from t_msmod_reserverecord order by f_billentry_id, f_bal_id",
            new Object[0], rs -> {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    sb.append(sb.length() == 0 ? "" : " ").append(rs.getLong(1)).append(':').append(rs.getLong(2)).append(':')
                        .append(plain(rs.getBigDecimal(3)));
                }
                return sb.toString();
            });
    }

    private static String plain(BigDecimal d) {
        // 8.000 becomes "8"; toPlainString keeps 10 from printing as 1E+1.
        return d.stripTrailingZeros().toPlainString();
    }
}
