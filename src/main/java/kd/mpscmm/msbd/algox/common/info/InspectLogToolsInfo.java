/*
 * Tracks one inspection run as a log business object that has a header and one entry row per
 * inspection unit, and saves the whole object in its own transaction after every change. The
 * constructor builds and saves the log. beginRun, collectExtExcpMsg and endRun then move matching
 * rows through their running states, and they close the header when the caller flags the last
 * unit. syncSaveExpEntry bulk-inserts error detail rows for one entry through SQL, and endRun
 * later reads those rows back to count the failing objects and entries. Insert failures collect in
 * a static builder that every instance and caller shares, and each syncSaveExpEntry call logs and
 * empties it.
 */
package kd.mpscmm.msbd.algox.common.info;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.util.ReflectUtils;

public class InspectLogToolsInfo {

    protected static final Log logger = LogFactory.getLog(InspectLogToolsInfo.class);

    /**
     * Static so that the static saveSqlEntry can append to it; only syncSaveExpEntry writes it to
     * the error log and resets it.
     */
    private static StringBuilder logStrBuilder=new StringBuilder();

    /**
     * The in-memory log that every instance method changes and then persists whole through
     * saveInspectLog.
     */
    private DynamicObject result;

    /**
     * The primary key comes from genLongIds before the first save. Rows get seq 1..n in list order
     * and running status "A". Duplicate unit ids give duplicate rows, and the later methods update
     * every row whose id matches.
     */
    public InspectLogToolsInfo(Long planId,Long jobId,List<Object> inspectUnitIdList,Object bizAppId,Long orgId) {
        result= BusinessDataServiceHelper.newDynamicObject("msbd_inspectlog");
        long[] pkId = DBServiceHelper.genLongIds("t_msbd_inspectlog", 1);
        result.set("id", pkId[0]);
        result.set("inspectplan",planId);
        result.set("inspectjob",jobId);
        result.set("exeuser", RequestContext.get().getCurrUserId());
        result.set("exetime",new Date(System.currentTimeMillis()));
        result.set("exestatus","A");
        result.set("bizappid",bizAppId);
        result.set("org",orgId);
        DynamicObjectCollection rows=result.getDynamicObjectCollection("entryentity");
        int index=1;
        for(Object inspectUnitId:inspectUnitIdList){
            DynamicObject row=rows.addNew();
            row.set("seq",index);
            row.set("inspectunit",inspectUnitId);
            row.set("runingstatus","A");
            index++;
        }
        saveInspectLog();
    }

    public DynamicObject getResult(){
        return result;
    }

    /**
     * 开始执行巡检单元
     * @param inspectUnitId 巡检单元id
     */
    public void beginRun(Long inspectUnitId){
        // Updates every row whose inspectunit equals the id, and still saves when nothing matches.
        // A null id throws, because equals is called on it.
        result.getDynamicObjectCollection("entryentity").forEach(row->{
            if(inspectUnitId.equals(row.getLong("inspectunit"))) {
                row.set("runingstatus", "B");
                row.set("runingprocess", "X");
            }
        });
        saveInspectLog();
    }

    /**
     * 收集扩展服务接口抛出的错误信息
     * @param inspectUnitId 巡检单元id
     * @param excpstacktrace 异常堆栈错误信息
     * @param isLastItem 是否是最后一个巡检单元
     */
    public void collectExtExcpMsg(Long inspectUnitId,String excpstacktrace, boolean isLastItem){
        // Marks each matching row as failed and stores the stack trace. The header gets status "B"
        // and an end time only when isLastItem is true.
        for(DynamicObject resultEntry:result.getDynamicObjectCollection("entryentity")){
            if(inspectUnitId.equals(resultEntry.getLong("inspectunit"))){
                resultEntry.set("entrystatus","B");
                resultEntry.set("runingstatus","C");
                resultEntry.set("runingprocess", "W");
                resultEntry.set("description", ResManager.loadKDString("巡检模型存在异常信息，请注意查看详情信息。",
                        "InspectLogToolsInfo_1", "mpscmm-msbd-algox"));
                resultEntry.set("excpstacktrace_tag",excpstacktrace);
            }
        }
        if(isLastItem){
            result.set("exestatus","B");
            result.set("endtime",new Date());
        }
        saveInspectLog();
    }

    /**
     * 完成执行巡检单元
     *
     * @param inspectUnitId        巡检单元id
     * @param totalBillNum         总单据数量
     * @param totalBillEntryNum     总单据分录数据
     * @param isLastInspectUnit 是否是最后一个巡检单元
     * @param isAlgoX           是否是algoX
     */
    public void endRun(Long inspectUnitId, int totalBillNum, int totalBillEntryNum,
                       boolean isLastInspectUnit,int isAlgoX){
        for(DynamicObject resultEntry:result.getDynamicObjectCollection("entryentity")){
            if(inspectUnitId.equals(resultEntry.getLong("inspectunit"))){
                // This key is the fentryid that syncSaveExpEntry writes into the detail table, so
                // the counts only reflect details inserted before this call.
                Long entryId= (Long) resultEntry.getPkValue();
                String seqSql="select fobjid,fobjentryid from t_msbd_inspectlogentry_e  where fentryid=?";
                int expBillNum=0,expBillEntryNum=0;

                try(DataSet sqlDataSet = queryDataSet(seqSql, new Object[]{entryId})) {
                    // The first grouping counts detail rows per object, and the second folds them
                    // into one row with the number of objects and the summed entry count. For
                    // example, rows (A,1),(A,2),(B,0) give A→2 and B→1, which yields fobjid=2 and
                    // fobjentryid=3. If no row comes back, both counts stay 0.
                    DataSet transform =sqlDataSet.groupBy(new String[]{"fobjid"})
                            .count("fobjentryid")
                            .finish();
                    DataSet lastResult = transform.groupBy().count("fobjid")
                            .sum("fobjentryid").finish();

                    for(Row row:lastResult){
                        expBillNum=row.getInteger("fobjid");
                        expBillEntryNum=row.getInteger("fobjentryid");
                    }
                }
                // For algoX the row stays in running state B/X and gets no description. Otherwise
                // it is finished as C/W with a summary built from the four counts.
                if (isAlgoX == 1) {
                    resultEntry.set("runingstatus","B");
                    resultEntry.set("runingprocess","X");
                }else{
                    resultEntry.set("runingstatus","C");
                    resultEntry.set("runingprocess","W");
                    resultEntry.set("description",InsExecuteHelper.getSuccessTips(totalBillNum,totalBillEntryNum,expBillNum,expBillEntryNum));
                }

                Map<String,Object> inspectDetail=new HashMap<>(16);
                inspectDetail.put("inspect_unit_totalnum",totalBillNum);
                inspectDetail.put("inspect_unit_totalentrynum",totalBillEntryNum);
                // With no error objects the detail records zeros, and only non-algoX rows are set
                // to "D". Any error object sets "C" in both modes.
                if (expBillNum <= 0) {
                    inspectDetail.put("inspect_unit_expnum",0L);
                    inspectDetail.put("inspect_unit_expentrynum",0L);
                    resultEntry.set("inspectdetail",SerializationUtils.toJsonString(inspectDetail));
                    if(isAlgoX != 1) {
                        resultEntry.set("entrystatus", "D");
                    }
                }else {
                    inspectDetail.put("inspect_unit_expnum",(long)expBillNum);
                    inspectDetail.put("inspect_unit_expentrynum",expBillEntryNum);
                    resultEntry.set("inspectdetail",SerializationUtils.toJsonString(inspectDetail));
                    resultEntry.set("entrystatus","C");
                }
            }
        }
        // For algoX the header goes back to "A" with no end time, even on the last unit.
        if(isLastInspectUnit){
            if(isAlgoX == 1) {
                result.set("exestatus","A");
            } else {
                result.set("exestatus","B");
                result.set("endtime", new Date());
            }
        }
        saveInspectLog();
    }

    /**
     * 同步保存异常单据明细
     *
     * @param errorDataList  异常数据信息
     * @param entryId        巡检单元分录 id
     * @param indexSeq       巡检单元分录 seq
     */
    public static void syncSaveExpEntry(List<OperateErrorInfo> errorDataList, Object entryId, int indexSeq) {
        // Sorts by title with null titles first, so the fseq values follow title order.
        List<OperateErrorInfo> sortedErrorDataList = errorDataList.stream()
                .sorted(Comparator.comparing(OperateInfo::getTitle, Comparator.nullsFirst(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        int subEntrySize=sortedErrorDataList.size();
        List<Object[]> subEntryValues=new ArrayList<>(subEntrySize);
        // t_msbd_inspectlogentry_e 表 fdetailid 字段
        long[] detailPkIdList = DBServiceHelper.genLongIds("t_msbd_inspectlogentry_e", subEntrySize);

        for(int i=0;i<subEntrySize;i++){
            OperateErrorInfo result=sortedErrorDataList.get(i);
            Object[] subEntry=new Object[8];
            // t_msbd_inspectlogentry_e 表 fseq 字段
            subEntry[0]=indexSeq;
            // t_msbd_inspectlogentry_e 表 fdetailid 字段
            subEntry[1]=detailPkIdList[i];
            // t_msbd_inspectlogentry_e 表 fentryid 字段
            subEntry[2]=entryId;
            // t_msbd_inspectlogentry_e 表 fobjid 字段
            subEntry[3]=result.getPkValue();
            // Reads the entryId field by reflection. Any value that is not a Long, including null,
            // is stored as 0L.
            Object[] reflectFieldsValue = ReflectUtils.reflectFieldsValue(result, new String[]{"entryId"});
            if(reflectFieldsValue[0] instanceof Long){
                // t_msbd_inspectlogentry_e 表 fobjentryid 字段
                subEntry[4]=reflectFieldsValue[0];
            } else{
                // t_msbd_inspectlogentry_e 表 fobjentryid 字段
                subEntry[4]=0L;
            }
            // t_msbd_inspectlogentry_e 表 fobjtypeid 字段
            subEntry[5]=result.getEntityKey();
            // t_msbd_inspectlogentry_e 表 fobjdes 字段
            String msg="";
            // Messages longer than 512 characters are cut to their first 480. One of 600
            // characters keeps 480, while one of 500 is kept whole.
            if(result.getMessage().length()>512){
                msg=result.getMessage().substring(0,480);
            } else {
                msg=result.getMessage();
            }
            subEntry[6]=msg;

            // t_msbd_inspectlogentry_e 表 fbizuniquesympol 字段
            String title=result.getTitle();
            if(title==null){
                title="";
            }
            subEntry[7]=title;
            subEntryValues.add(subEntry);
            // Sequence numbers run upward from the given indexSeq. The caller's own value does not
            // change because it is a primitive.
            indexSeq++;
        }
        DBRoute currentDBRoute = DBRoute.of("scm");
        String insertSubEntrySql = "insert into t_msbd_inspectlogentry_e(fseq,fdetailid,fentryid,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol)"
                + " values(?,?,?,?,?,?,?,?)";
        //超过5000条时分批保存
        if(subEntrySize>5000){
            // With 12000 errors this gives batches of 5000, 5000 and 2000, each saved in its own
            // transaction. A failing batch is rolled back alone while the others still commit.
            List<List<Object[]>> partitionList = InsExecuteHelper.partition(subEntryValues, 5000);
            for(List<Object[]> partition:partitionList){
                saveSqlEntry(currentDBRoute, insertSubEntrySql, partition);
            }
            // Collected batch failure traces are written out and cleared after the batches.
            logger.error(logStrBuilder.toString());
            logStrBuilder.setLength(0);
        } else {
            saveSqlEntry(currentDBRoute, insertSubEntrySql, subEntryValues);
            // This path logs only when something was collected. The batched path above logs even
            // an empty builder.
            if (logStrBuilder.length() > 0) {
                logger.error(logStrBuilder.toString());
                logStrBuilder.setLength(0);
            }
        }
    }

    /**
     * 新开事务执行sql保存，保存失败时回滚并记录异常
     * @param currentDBRoute 路由
     * @param insertSubEntrySql 插入语句
     * @param partition   保存sql参数
     */
    private static void saveSqlEntry(DBRoute currentDBRoute, String insertSubEntrySql, List<Object[]> partition) {
        // requiresNew isolates this insert from any surrounding transaction. On failure only this
        // batch is rolled back, the exception is swallowed, and its stack trace is queued for
        // syncSaveExpEntry to log.
        TXHandle tx = TX.requiresNew(InspectLogToolsInfo.class.getName());
        try {
            DB.executeBatch(currentDBRoute, insertSubEntrySql, partition);
        } catch (Exception e) {
            tx.markRollback();
            logStrBuilder.append(
                    "An exception occurred on saveSqlEntry:"
                    ).append(Arrays.toString(e.getStackTrace()));
        } finally {
            tx.close();
        }
    }

    /**
     * 将巡检日志持久化
     */
    private void saveInspectLog(){
        // A failed save is rolled back and logged but not rethrown. The changes stay in result, so
        // the next successful save persists them too.
        TXHandle tx = TX.requiresNew(InspectLogToolsInfo.class.getName());
        try{
            SaveServiceHelper.save(new DynamicObject[]{result});
        }catch (Exception e){
            tx.markRollback();
            logger.error("持久化日志出现了异常:{}",Arrays.toString(e.getStackTrace()));
        } finally {
            tx.close();
        }
    }

    /**
     * The caller must close the returned DataSet, which endRun does with try-with-resources.
     */
    private DataSet queryDataSet(String sqlTemp,Object[] params){
      return DB.queryDataSet(getClass().getName(), DBRoute.of("SCM"), sqlTemp,
              params);
    }
}
