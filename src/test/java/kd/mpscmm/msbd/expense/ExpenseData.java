package kd.mpscmm.msbd.expense;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/** Input for the expense tests: another app's base data and bills, the mapping, a purchase order and its expenses. */
public final class ExpenseData {

    /** The purchase order's id: large, as the host's ids are. */
    public static final long BIZ_BILL = 3000000001L;

    /**
     * Static helpers only.
     */
    private ExpenseData() {
    }

    public static DynamicObject save(String entityId, String json) {
        // The returned object is the same instance that was saved, so its pk can be read from it.
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject load(String entityId, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityId);
    }

    /**
     * The expense switch EXPENSE001 on; org 1, currency 7 (2 decimals), unit 61, materials 31/32 with purchase info
     * 21/22, calc types 81 (qty), 82 (amountandtax), 83 (none), expense price type 91 (per qty), expense item 95;
     * the purchase order (declared for the run: other folders' tests have their own) and its mapping to the price model.
     */
    public static void baseData() {
        // Order rows refer to purchase info (21/22), not to materials, so the mapping reaches
        // 31/32 through billentry.material.masterid.
        Store.declare("pm_purorderbill", JSON.parseObject("{name:'采购订单',kind:'bill',billNo:'billno',billStatus:'billstatus',"
                + "mainOrg:'org',fields:{billno:'text',billstatus:'billstatus',org:'org',currency:'currency'},entries:{billentry:"
                + "{fields:{material:{type:'basedata',ref:'bd_materialpurinfo'},unit:'unit',qty:'qty',amountandtax:'amount',"
                + "entrysettleorg:'org'}}}}"));
        // With this switch the order form shows its expense buttons; the tests delete it to hide
        // them.
        save("sbs_scmcapplevelparam", "{number:'EXPENSE001',enable:true}");
        save("bos_org", "{id:1,number:'ORG1',name:'采购组织'}");
        save("bd_currency", "{id:7,number:'CNY',name:'人民币',amtprecision:2}");
        save("bd_measureunits", "{id:61,number:'PCS',name:'个'}");
        save("bd_material", "{id:31,number:'M01',name:'螺丝'}");
        save("bd_material", "{id:32,number:'M02',name:'螺母'}");
        save("bd_materialpurinfo", "{id:21,masterid:31}");
        save("bd_materialpurinfo", "{id:22,masterid:32}");
        save("msbd_calctype", "{id:81,number:'QTY',name:'按数量',calcbase:'qty'}");
        save("msbd_calctype", "{id:82,number:'AMT',name:'按价税合计',calcbase:'amountandtax'}");
        save("msbd_calctype", "{id:83,number:'FIX',name:'固定',calcbase:''}");
        // Price type 91 is charged per quantity through calc type 81, with tax.
        save("bd_pricelisttype", "{id:91,number:'YF',name:'运费',pricecategory:'EXPENSE',calctype:81,istax:true}");
        save("er_expenseitemedit", "{id:95,number:'FY01',name:'运输费',isleaf:'1',enable:'1'}");
        // Each col() pairs a field of the expense price model with its source column on the
        // purchase order.
        save("sbs_billfieldmapping", "{sourcebill:'pm_purorderbill',targetobj:'msbd_pricetax_expenses',isenable:true,"
                + "colsmap:[" + col("bizorg", "org") + "," + col("material", "billentry.material.masterid") + ","
                + col("currency", "currency") + "," + col("unit", "billentry.unit") + "," + col("qty", "billentry.qty") + ","
                + col("bizbillno", "billno") + "," + col("amountandtax", "billentry.amountandtax") + ","
                + col("settleorg", "billentry.entrysettleorg") + "," + col("billstatus", "billstatus") + ","
                + col("billentry", "billentry") + "]}");
    }

    private static String col(String target, String source) {
        return "{targetobjcol:'" + target + "',sourcebillcol:'" + source + "',selectvalue:'0'}";
    }

    /** Purchase order BIZ_BILL (PO-001): row 4001 material 21, qty 10, 1000.00; row 4002 material 22, qty 5, 500.00. */
    public static DynamicObject bizBill(String status, String qty1) {
        // qty1 is spliced into the JSON unquoted, so it must be a valid number.
        return save("pm_purorderbill", "{id:" + BIZ_BILL + ",billno:'PO-001',billstatus:'" + status + "',org:1,currency:7,"
                + "billentry:[{id:4001,material:21,unit:61,qty:" + qty1 + ",amountandtax:1000,entrysettleorg:1},"
                + "{id:4002,material:22,unit:61,qty:5,amountandtax:500,entrysettleorg:1}]}");
    }

    /** The bill's expense list 5001: freight 3 per piece on both rows (10 and 5 pieces), 45.00 for the bill. */
    public static DynamicObject expense(String status) {
        // The bill row charges 3 on caltypeval 15 = 10 + 5 pieces: 3 × 15 = 45.
        return save("msbd_expensebill", "{id:5001,billno:'FY-001',billstatus:'" + status + "',bizstatus:'A',bizbillid:" + BIZ_BILL
                + ",bizbillentity:'pm_purorderbill',bizbillno:'PO-001',org:1,"
                + "billexpenseentry:[{id:5101,pricetype:91,currency:7,priceval:3,caltype:81,caltypeval:15,amount:45,source:'B'}],"
                + "rowexpenseentry:[" + row(5201, 4001, 31, "M01", 10, 30) + "," + row(5202, 4002, 32, "M02", 5, 15) + "]}");
    }

    /**
     * Callers pass amount = 3 × qty to match r_priceval 3 (10 → 30, 5 → 15). hasap starts false,
     * so the rows can be pushed to payables.
     */
    private static String row(long id, long bizEntryId, long mat, String matNum, int qty, int amount) {
        return "{id:" + id + ",r_bizentryid:" + bizEntryId + ",r_mat:" + mat + ",r_matnum:'" + matNum + "',r_pricetype:91,"
                + "r_priceval:3,r_caltype:81,r_caltypeval:" + qty + ",r_unit:61,r_amount:" + amount + ",r_currency:7,"
                + "r_expsitm:95,r_settleorg:1,hasap:false,mainbillentity:'pm_purorderbill',mainbillid:" + BIZ_BILL
                + ",mainbillentryid:" + bizEntryId + "}";
    }
}
