/*
 * Finds sales order lines whose cumulative confirmed amount differs from the summed confirmed
 * amount on revenue confirmation bills in status C, and rewrites those lines from the revenue
 * data. The inspection path works on a DataSet: revenue lines are summed per order and order line,
 * inner-joined to the incoming order rows, and each pair that differs becomes an error entry. The
 * repair path works on loaded order objects. It indexes their lines by primary key, loads the
 * matching revenue lines, and recomputes amount, quantity and base quantity for each order line.
 * It then saves the bills in batches and returns a JSON record of the before and after values.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.FixedDataInfo;

/**
 * <p>核查并修复销售订单分录累计确认金额与收入确认单累计确认金额不一致的数据</p>
 *
 */
public class SalOrderConfirmAmountPlugin extends AbstractDmfPlugin {

    public static final Log logger = LogFactory.getLog(SalOrderConfirmAmountPlugin.class);

    /**
     * The unit, base unit, material and confirmed quantity fields are not used by the inspection
     * join, but fixedBizData reads and writes them on these same entries. Removing any of them
     * would break the repair, not the check.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Collections.addAll(e.getFieldKeys(), "id", "billno",
                "billentry.id", "billentry.seq",
                "billentry.material", "billentry.unit","billentry.baseunit",
                "billentry.confirmqty", "billentry.confirmbaseqty",
                "billentry.confirmamount"
        );
        this.getInspectOptionInfo()
                .setBizDataType(1);
    }

    /**
     * The result holds one error per order line whose confirmamount is not equal to the revenue
     * total. An order line with no matching revenue line is never reported, because the join is
     * INNER.
     */
    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet saleOrderBill) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        try{

            // fixedBizData builds the same status and core bill type filters, so the check and the
            // repair look at the same set of revenue bills.
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            QFilter corebilltypeFilter = new QFilter("entry.e_corebilltype", "=", "sm_salorder");

            DataSet revcfmbill =  QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "ar_revcfmbill",
                    "entry.e_corebillid as corebillid ,entry.e_corebillentryid as corebillentryid "
                            +",entry.e_confirmqty as confirmqty,entry.e_confirmamt as confirmamt ",
                    new QFilter[] { statusFilter, corebilltypeFilter },null);

            revcfmbill = revcfmbill.groupBy(new String[] { "corebillid", "corebillentryid" }).
                    sum("confirmamt").
                    finish();

            // The join needs both keys, the order id and the order line id, so a revenue line that
            // points at the right line of another order does not match.
            saleOrderBill=saleOrderBill.join(revcfmbill, JoinType.INNER).on("id", "corebillid").on("billentry.id", "corebillentryid")
                    .select(new String[] { "id", "billno","billentry.id as entryid", "billentry.seq as seq",
                            "billentry.confirmamount as confirmamount", "confirmamt" })
                    .finish().where("confirmamount!=confirmamt");

            for (Row row : saleOrderBill) {
                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”累计确认金额和收入确认单累计确认金额不一致。", "salOrderConfirmAmountPlugin_1", "mpscmm-msbd-datamanage", new Object[0]), row.get("billno"),row.get("seq"));
                errorInfo.add(
                        this.getExpMsg(this.getClass().getSimpleName(), msg, row.get("id"), row.get("entryid"), (String)row.get("billno")));
            }
        }finally {
            // saleOrderBill has been reassigned to the joined DataSet by this point. If the query
            // or join throws first, the original input DataSet is closed instead.
            saleOrderBill.close();
        }

        return errorInfo;
    }
    /**
     * 数据修复主方法
     *
     * @param bizData 要修复的数据
     */
    public String fixedBizData(DynamicObject[] bizData){
        // Returns null before any query when there is nothing to repair, so callers must handle a
        // null result as well as JSON or error text.
        if (bizData == null || bizData.length == 0) {
            return null;
        }
        String resultStr;
        // Header record stamped with the current user id and a timestamp from the inherited
        // FORMATTER. One FixedDataInfo per repaired line is attached to it before serialization.
        FixedDataInfo fixedDataInfo = new FixedDataInfo(Long.valueOf(RequestContext.get().getCurrUserId()) , FORMATTER.format(LocalDateTime.now()));
        List<FixedDataInfo> fixedDataInfoList = new ArrayList(16);
        // Keys are order line primary keys, and the values are the live entry objects, so the set
        // calls further down change the bills in bizData that are later saved.
        Map<Object, DynamicObject> salOrderEntrymap = new HashMap<>(16);
        for (DynamicObject bill  :Arrays.asList(bizData)) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                salOrderEntrymap.put(entry.getPkValue(),entry);
            }
        }
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter corebilltypeFilter = new QFilter("entry.e_corebilltype", "=", "sm_salorder");
        // Limits the load to revenue lines that reference one of the order lines being repaired.
        QFilter  idFilter = new QFilter("entry.e_corebillentryid", "in", salOrderEntrymap.keySet());
        try{
            DynamicObject[] revcfmbills=  BusinessDataServiceHelper.load("ar_revcfmbill",
                    "entry.e_corebillid, entry.e_corebillno," +
                            "entry.e_corebillentryid,entry.e_material,entry.e_measureunit " +
                            ",entry.e_confirmqty,entry.e_confirmamt ",
                    new QFilter[]{statusFilter, corebilltypeFilter,idFilter}, null);
            Map<Long,List<Map<String,Object>>> revcfmMap = new HashMap<>(16);
            List revcfmList;
            for (DynamicObject revcfmbill:revcfmbills) {
                DynamicObjectCollection entrys =  revcfmbill.getDynamicObjectCollection("entry");
                for (DynamicObject entry: entrys) {
                    Long entryId =entry.getLong("e_corebillentryid");
                    // Only revenue lines for order lines in this batch are collected. Lines of the
                    // same revenue bills that point elsewhere are ignored.
                    if(!salOrderEntrymap.containsKey(entryId)){
                        continue;
                    }
                    Map<String,Object> revcfm = new HashMap<>(16);
                    revcfm.put("corebillid",entry.getLong("e_corebillid"));
                    revcfm.put("corebillno",entry.getString("e_corebillno"));
                    revcfm.put("measureunit",entry.getDynamicObject("e_measureunit"));
                    revcfm.put("confirmqty",entry.getBigDecimal("e_confirmqty"));
                    revcfm.put("confirmamt",entry.getBigDecimal("e_confirmamt"));
                    revcfm.put("material",entry.getDynamicObject("e_material"));
                    // Groups the revenue lines by the order line they reference. An order line
                    // confirmed by three revenue lines ends up with a list of three maps.
                    if(revcfmMap.get(entryId)!=null){
                            revcfmList =revcfmMap.get(entry.getLong("e_corebillentryid"));
                            revcfmList.add(revcfm);
                    }else{
                        revcfmList = new ArrayList(8);
                        revcfmList.add(revcfm);
                        revcfmMap.put(entryId,revcfmList);
                    }
                }
            }
            Iterator<Map.Entry<Long,List<Map<String,Object>>>> iterator= revcfmMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long,List<Map<String,Object>>> row = iterator.next();
                DynamicObject entry = salOrderEntrymap.get(row.getKey());
                if(entry==null){
                    continue;
                }
                boolean isUnitSame= true;
                // Order id and number are taken from the first revenue line in the group. They are
                // used only to label the audit record.
                Long corebillid = (Long)row.getValue().get(0).get("corebillid");
                String corebillno = (String)row.getValue().get(0).get("corebillno");
                BigDecimal qty= new BigDecimal(0);
                BigDecimal baseQty= new BigDecimal(0);
                BigDecimal amount =new BigDecimal(0);
                // The unit conversion lookups below use the material's masterid, not the entry's
                // material id.
                Long materialId = (Long) entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
                Long unit = 0L;
                for (Map<String,Object> map:row.getValue()){
                    DynamicObject revcfmUnit = (DynamicObject) map.get("measureunit");
                    // Zero marks that no unit has been seen yet. The first revenue line's unit
                    // becomes the reference, and any later line with a different unit clears
                    // isUnitSame.
                    if(unit.equals(0L)){
                        unit = (Long)revcfmUnit.getPkValue();
                    }else if(!unit.equals(revcfmUnit.getPkValue())){
                        isUnitSame= false;
                    }
                    // The amount is summed for all revenue lines whatever their unit, so the
                    // amount written back never depends on conversion.
                    amount=amount.add((BigDecimal)map.get("confirmamt"));
                }
                if(isUnitSame){
                    BigDecimal muConv = null;
                    // When every revenue line uses the order's sales unit, the quantities add
                    // directly. Example: 2 and 3 of that unit give qty 5; with a sales-to-base
                    // factor of 12, baseQty becomes 60.
                    if(unit.equals(entry.getDynamicObject("unit").getPkValue())){
                        muConv = MaterialHelper.getMUConv(materialId, entry.getDynamicObject("unit"),entry.getDynamicObject("baseunit"), true);
                        for (Map<String,Object> map:row.getValue()){
                            qty=qty.add((BigDecimal)map.get("confirmqty"));
                        }
                        baseQty = qty.multiply(muConv);
                    }else{
                        // When all revenue lines share one unit that differs from the sales unit,
                        // one factor from that unit to the base unit is fetched once and reused.
                        // The base total is then converted back to the sales unit with a second
                        // lookup.
                        for (Map<String,Object> map:row.getValue()){
                            if(muConv==null){
                                muConv = MaterialHelper.getMUConv(materialId, (DynamicObject) map.get("measureunit"),entry.getDynamicObject("baseunit"), true);
                            }
                            baseQty=baseQty.add(((BigDecimal)map.get("confirmqty")).multiply(muConv));
                        }
                        muConv = MaterialHelper.getMUConv(materialId,  entry.getDynamicObject("baseunit"),entry.getDynamicObject("unit"), true);
                        qty=baseQty.multiply(muConv);
                    }
                }else{
                    // With mixed units, each revenue line gets its own factor to the base unit.
                    // Example: 1 with factor 12 plus 6 with factor 1 gives baseQty 18, and qty is
                    // then 18 times the base-to-sales factor.
                    for (Map<String,Object> map:row.getValue()){
                        BigDecimal muConv = MaterialHelper.getMUConv(materialId, (DynamicObject) map.get("measureunit"),entry.getDynamicObject("baseunit"), true);
                        baseQty=baseQty.add(((BigDecimal)map.get("confirmqty")).multiply(muConv));
                    }
                    BigDecimal salMuConv = MaterialHelper.getMUConv(materialId, entry.getDynamicObject("baseunit"),entry.getDynamicObject("unit"), true);
                    qty=baseQty.multiply(salMuConv);
                }
                // The before values are captured here, ahead of the three set calls that overwrite
                // them, so the audit record shows the old and new quantity and amount.
                String entryStr  = "seq:" +entry.get("seq") +" | entryId: "+ entry.getPkValue() +" | before_qty:" +entry.get("confirmqty")
                        +" |after_qty:" +qty +" |before_amount:" +entry.get("confirmamount") + " |after_amount:" +amount ;
                entry.set("confirmbaseqty", baseQty);
                entry.set("confirmqty", qty);
                entry.set("confirmamount", amount);
                fixedDataInfoList.add(
                        new FixedDataInfo(corebillid,corebillno,entryStr)
                );
            }
            fixedDataInfo.setFixedDataInfoList(fixedDataInfoList);
            List<DynamicObject> datas = new ArrayList<>(200);
            // Every bill passed in is saved, including bills where no line was changed. Saves go
            // in groups of 200 with a one-second pause between full groups, and any remainder is
            // saved after the loop.
            for(int i =0;i< bizData.length;i++){
                datas.add(bizData[i]);
                if (datas.size() == 200 ) {
                    SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                    datas.clear();
                    Thread.sleep(1000L);
                }
            }
            if (datas.size() > 0 ) {
                SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            }
            resultStr = SerializationUtils.toJsonString(fixedDataInfo);
        }catch (Throwable e){
            // On any failure, the caller gets the exception text and stack trace instead of JSON.
            // Lines already changed or saved are not rolled back here, and the partial fix record
            // is only written to the log.
            resultStr = e.toString() + ":" + Arrays.toString(e.getStackTrace());
            logger.error(fixedDataInfo.toString());
            return resultStr;
        }
        return resultStr;
    }
}
