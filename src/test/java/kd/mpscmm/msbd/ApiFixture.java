package kd.mpscmm.msbd;

import static kd.mpscmm.msbd.ApiData.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCBotpApiServiceImpl;

/**
 * A push scene made up for the 003 runs: source bills t003_srcbill (500: rows L1 qty 10 and L2 qty 20; 510: row L3 qty 30), the
 * conversion rule 900 to t003_tarbill (row to row: material, qty, price, the source row id into srcbillentryid) and the push config 800 "PUSH-T"
 * that matches a source row by its line number, assigns the head remark and the rows' note, then saves, submits and
 * audits the target bill.
 */
public final class ApiFixture {
    public static final long CONFIG_ID = 800L;
    public static final long SRC_BILL_ID = 500L;

    private ApiFixture() {
    }

    /**
     * async and jobLimit are written straight into config 800, so each test chooses the run mode
     * and the job limit.
     */
    public static void pushScene(boolean async, int jobLimit) {
        save("bos_entityobject", "{id:'t003_srcbill',number:'t003_srcbill',name:'源单'}");
        save("bos_entityobject", "{id:'t003_tarbill',number:'t003_tarbill',name:'目标单'}");
        // Both bills have status C; only bill 500's rows carry srcsysentryid, and row L3 of bill
        // 510 has none.
        save("t003_srcbill", "{id:500,billno:'SRC-1',billstatus:'C',billentry:["
                + "{id:501,lineno:'L1',material:'M1',qty:10,price:2,srcsysentryid:9001},{id:502,lineno:'L2',material:'M2',qty:20,price:3,srcsysentryid:9002}]}");
        save("t003_srcbill", "{id:510,billno:'SRC-2',billstatus:'C',billentry:[{id:511,lineno:'L3',material:'M3',qty:30,price:4}]}");
        // The last mapping copies the source row id, so every target row records which source row
        // it came from.
        save("botp_crlist", "{id:900,number:'SRC_TAR',name:'源单到目标单',sourceentitynumber:'t003_srcbill',targetentitynumber:'t003_tarbill',"
                + "sourceentrykey:'billentry',targetentrykey:'billentry',fieldmap:[{sourcefield:'material',targetfield:'material'},"
                + "{sourcefield:'qty',targetfield:'qty'},{sourcefield:'price',targetfield:'price'},"
                + "{sourcefield:'id',targetfield:'srcbillentryid'}]}");
        // lineno is the only match parameter and is required. Remark and the rows' note use assign
        // method A. Undo lists are comma-wrapped: submit is undone by delete, and audit by
        // unsubmit then delete.
        save("msbd_tree_apiproxycfg", "{id:800,number:'PUSH-T',name:'源单下推目标单',enable:'1',status:'C',bizscenes:'BOTP',"
                + "srcbill:'t003_srcbill',targetbill:'t003_tarbill',botprule:900,async:" + async + ",joblimit:" + jobLimit + ","
                + "scenesplugin:'" + SCMCBotpApiServiceImpl.class.getName() + "',"
                + "matchentry:[{srcbillmatchfield:'billentry.lineno',srcbillmatchfieldkey:'billentry.lineno',paramname:'lineno',paramdescription:'行号',paramtype:'String',ismustinput:true}],"
                + "assignentry:[{tarbillassignfield:'billentry',tarbillassignfieldkey:'billentry',tarparamname:'billentry',tarparamdescription:'分录',tarparamtype:'Entries'},"
                + "{tarbillassignfield:'billentry.note',tarbillassignfieldkey:'billentry.note',tarparamname:'note',tarparamdescription:'说明',tarparamtype:'String',assignmethod:'A'},"
                + "{tarbillassignfield:'remark',tarbillassignfieldkey:'remark',tarparamname:'remark',tarparamdescription:'备注',tarparamtype:'String',assignmethod:'A'}],"
                + "operateentry:[{operation:'save',undooperation:''},{operation:'submit',undooperation:',delete,'},"
                + "{operation:'audit',undooperation:',unsubmit,delete,'}]}");
    }

    /** One element of params.data: match the source row by line number, assign remark and one row's note. */
    public static Map<String, Object> pushData(String lineNo, String remark, String note) {
        // The values are pasted into the JSON unescaped, so none of them may contain a single
        // quote.
        return JSON.parseObject("{matchsrc:{lineno:'" + lineNo + "'},tarbillassign:{remark:'" + remark + "',billentry:[{note:'"
                + note + "'}]}}");
    }

    /** The request body: {data: [...]}. */
    @SafeVarargs
    public static Map<String, Object> params(Map<String, Object>... data) {
        // Elements keep the order of the arguments; no arguments gives an empty data list.
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> one : data) {
            rows.add(one);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", rows);
        return params;
    }

    public static DynamicObject[] targetBills() {
        // Every target bill in the store, with only id loaded; the tests count them.
        return BusinessDataServiceHelper.load("t003_tarbill", "id", null);
    }

    public static DynamicObject[] subTasks() {
        return BusinessDataServiceHelper.load("msbd_apisubtask", "id", null);
    }

    public static DynamicObject mainTask(String uniqueKey) {
        // Looks up the main task by its unique key.
        return BusinessDataServiceHelper.loadSingle("msbd_apimaintask", new QFilter("uniquekey", "=", uniqueKey).toArray());
    }
}
