/*
 * Tests the save and delete operations of msbd_tree_apiproxycfg, run through Host.runOperation. A
 * valid push configuration saves, comes back audited and gets a scenes plugin, while each invalid
 * one fails with its own message. Every test starts from Host.reset() and a target bill
 * t003_tarbill registered in bos_entityobject, which the assignment checks resolve field keys
 * against. saveMessage requires the save to fail and returns the message, so each validation case
 * is a single equality check. The delete test runs one operation over two keys to show that only
 * the preset row is refused.
 */
package kd.mpscmm.msbd.opplugin;

import static kd.mpscmm.msbd.ApiData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCBotpApiServiceImpl;
import standin.Host;
import standin.Store;

/** J9 the config save checks and J10 the delete guard. */
class ApiProxyCfgOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Must follow Host.reset(), which empties the stores; every config here whose targetbill
        // is t003_tarbill needs this row.
        save("bos_entityobject", "{id:'t003_tarbill',number:'t003_tarbill',name:'目标单'}");
    }

    /**
     * fastjson accepts the relaxed JSON used throughout these tests, with unquoted keys and
     * single-quoted strings; the object is built from the entity's metadata and is not saved.
     */
    private static DynamicObject cfg(String json) {
        return Store.fromJson(kd.bos.entity.EntityMetadataCache.getDataEntityType("msbd_tree_apiproxycfg"),
                com.alibaba.fastjson.JSON.parseObject(json));
    }

    /**
     * Runs save on one config and asserts it fails; each validation test compares the returned
     * message.
     */
    private static String saveMessage(String json) {
        OperationResult result = Host.runOperation("msbd_tree_apiproxycfg", "save", cfg(json));
        assertFalse(result.isSuccess());
        return result.getMessage();
    }

    @Test
    void savingAPushConfigAuditsItAndSetsThePushPlugin() {
        DynamicObject config = cfg("{number:'PUSH1',name:'下推1',status:'A',bizscenes:'BOTP',targetbill:'t003_tarbill',"
                + "assignentry:[{tarbillassignfieldkey:'billentry',tarparamtype:'Entries'},"
                + "{tarbillassignfieldkey:'billentry.qty',tarparamtype:'Decimal',assignmethod:'B'},"
                + "{tarbillassignfieldkey:'billentry.note',tarparamtype:'String',assignmethod:'A'},"
                + "{tarbillassignfieldkey:'remark',tarparamtype:'String',assignmethod:'A'}]}");
        // The config is submitted with status A and bizscenes BOTP; after the save, the reloaded
        // row must show status C and name SCMCBotpApiServiceImpl as its scenes plugin.
        assertTrue(Host.runOperation("msbd_tree_apiproxycfg", "save", config).isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "msbd_tree_apiproxycfg");
        assertEquals("C", saved.getString("status"));
        assertEquals(SCMCBotpApiServiceImpl.class.getName(), saved.getString("scenesplugin"));
    }

    @Test
    void theNumberMustBeUnique() {
        // Stores id 5 with number DUP so that a new config with the same number hits the
        // uniqueness check.
        save("msbd_tree_apiproxycfg", "{id:5,number:'DUP',name:'已有'}");
        assertEquals("“编码” 值 “DUP” 已存在，请输入其他值。", saveMessage("{number:'DUP',name:'新'}"));
    }

    @Test
    void aStoredConfigSavedWithANewOneIsNoDuplicate() {
        save("msbd_tree_apiproxycfg", "{id:5,number:'OLD',name:'已有'}");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(5L, "msbd_tree_apiproxycfg");
        // Saves the stored row and a new one in one operation; this must succeed, so the stored
        // row's number OLD does not count against itself and NEW clashes with nothing.
        OperationResult result = Host.runOperation("msbd_tree_apiproxycfg", "save", stored, cfg("{number:'NEW',name:'新'}"));
        assertTrue(result.isSuccess(), result.getMessage());
    }

    @Test
    void atMostTenMatchRows() {
        StringBuilder rows = new StringBuilder();
        // Builds 11 rows, f0 to f10, one more than the limit of 10; i=0 adds no leading comma, so
        // the result is a valid JSON array body.
        for (int i = 0; i < 11; i++) {
            rows.append(i == 0 ? "" : ",").append("{srcbillmatchfield:'f").append(i).append("'}");
        }
        assertEquals("匹配源单最多支持配置10个源单据字段，请减少字段后重试。",
                saveMessage("{number:'M11',matchentry:[" + rows + "]}"));
    }

    @Test
    void masterQuantityRules() {
        String entries = "{tarbillassignfieldkey:'billentry',tarparamtype:'Entries'},";
        // Two rows with assignmethod B break the rule of a single master quantity field.
        assertEquals("目标单赋值中“数量主字段”仅能有一个。", saveMessage("{number:'Q2',targetbill:'t003_tarbill',assignentry:["
                + "{tarbillassignfieldkey:'billentry.qty',assignmethod:'B'},{tarbillassignfieldkey:'billentry.price',assignmethod:'B'}]}"));
        // One B row but no Entries row for billentry, so the master quantity field is not inside
        // an entry.
        assertEquals("目标单赋值中“数量主字段”必须处于分录或子分录中。", saveMessage("{number:'Q3',targetbill:'t003_tarbill',assignentry:["
                + "{tarbillassignfieldkey:'billentry.qty',assignmethod:'B'}]}"));
        // With the Entries row present, a proportional-split row (E) with no B row must also have
        // a master quantity configured.
        assertEquals("目标单赋值配置了“按比例拆分”字段，请同步配置“数量主字段”。", saveMessage("{number:'Q4',targetbill:'t003_tarbill',assignentry:["
                + entries + "{tarbillassignfieldkey:'billentry.amount',assignmethod:'E'}]}"));
        // A B row naming a field the target bill lacks reports that key in the message.
        assertEquals("目标单未找到“数量主字段”“billentry.nosuch”。", saveMessage("{number:'Q5',targetbill:'t003_tarbill',assignentry:["
                + entries + "{tarbillassignfieldkey:'billentry.nosuch',assignmethod:'B'}]}"));
    }

    @Test
    void presetConfigsAreNotDeleted() {
        save("msbd_tree_apiproxycfg", "{id:7,number:'P',name:'预设',ispreset:true}");
        save("msbd_tree_apiproxycfg", "{id:8,number:'U',name:'自建',ispreset:false}");
        // Deletes ids 7 and 8 in one call; preset row 7 gives the first error and still loads
        // afterwards, and 8 is the only successful key.
        OperationResult result = Host.runOperationOnPks("msbd_tree_apiproxycfg", "delete", 7L, 8L);
        assertEquals("系统预设数据不允许删除。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(8L, result.getSuccessPkIds().get(0));
        assertTrue(BusinessDataServiceHelper.loadSingle(7L, "msbd_tree_apiproxycfg") != null);
    }
}
