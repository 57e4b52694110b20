/*
 * Tests configuration check items by running each as a scheduled task and reading back the
 * msbd_check_log it writes. Each test first saves the configurations that the item inspects
 * through CheckData.save. run passes checkId and the item's impl to the IConfigCheckItemService
 * task and flattens the log into a sorted map. The key "=" holds the overall result, and each
 * other key is an entry's ckfield mapped to "checkresult: log". Item ids 1001 to 1010 are loaded
 * as msbd_checkitem records already present after Host.reset.
 */
package kd.mpscmm.msbd.checktool.business.engine;

import static kd.mpscmm.msbd.checktool.CheckData.log;
import static kd.mpscmm.msbd.checktool.CheckData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** The six families of check items, each run as the scheduler runs it: the task of the item's log. */
class CheckItemsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Runs check item {@code id} through the scheduled task and returns its log: ckfield -> "result: log". */
    private static Map<String, String> run(long id) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(id, "msbd_checkitem");
        Map<String, Object> params = new HashMap<>();
        params.put("checkId", id);
        // The implementation class is read from the item itself, as the scheduler passes it.
        params.put("plugin", item.getString("impl"));
        Host.runTask(IConfigCheckItemService.class.getName(), params);
        // A later row with the same ckfield replaces an earlier one. String.valueOf turns a null
        // ckfield into the key "null", while an empty ckfield gives the key "".
        Map<String, String> rows = new TreeMap<>();
        DynamicObject log = log(id);
        rows.put("=", log.getString("ckresult"));
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            rows.put(String.valueOf(row.getString("ckfield")), row.getString("checkresult") + ": " + row.getString("log"));
        }
        return rows;
    }

    private static void rule(long id, String table, String dims) {
        StringBuilder map = new StringBuilder();
        for (String dim : dims.split(",")) {
            String[] kv = dim.split("=");
            // For example, "dimx=0,dimy=4" gives the fieldmap
            // [{targetfield:'dimx',valtype:'0'},{targetfield:'dimy',valtype:'4'}]. A dimension
            // without "=" throws at kv[1].
            map.append(map.length() == 0 ? "" : ",").append("{targetfield:'").append(kv[0]).append("',valtype:'")
                    .append(kv[1]).append("'}");
        }
        // Saves an enabled rule numbered R<id> and named 规则<id> with devtype 1 for the given
        // balance table.
        save("bal_balanceupdaterule", "{id:" + id + ",number:'R" + id + "',name:'规则" + id + "',balancetablenumber:'"
                + table + "',custstatus:'1',devtype:'1',fieldmap:[" + map + "]}");
    }

    @Test
    void realBalanceRulesMustMapTheAddedDimensions() {
        // substring(6) drops the 6-character "fail: " prefix of the entry whose ckfield is empty.
        assertEquals("暂无启用的余额更新规则，请先启用后再进行检查。", run(1001).get("").substring(6));
        // R1 maps dimx with valtype 0 and dimy with 4, and R2 maps only dimx with 6. dimx gets a
        // warning about differing match types naming R1, and dimy fails.
        rule(1, "im_inv_realbalance", "dimx=0,dimy=4");
        rule(2, "im_inv_realbalance", "dimx=6");
        Map<String, String> log = run(1001);
        assertEquals("fail", log.get("="));
        assertTrue(log.get("扩展维度X（dimx）").startsWith("warning: 余额更新规则的匹配方式不一致：规则1（R1）共1条匹配方式为取源单字段。"));
        assertTrue(log.get("扩展维度Y（dimy）").startsWith("fail: "));
    }

    @Test
    void reportSourcesMustMapTheAddedDimensionsAsDimensionColumns() {
        assertEquals("fail: 暂无启用的即时库存报表数据源配置，请先启用后再进行检查。", run(1002).get(""));
        save("bos_entityobject", "{id:'im_inv_realbalance',number:'im_inv_realbalance'}");
        // M1 maps only dimx to rdimx, and C1 declares rdimx with caltype B. As a result dimx has
        // no entry, dimy is reported as missing from M1, and rdimx is reported for C1's
        // calculation type.
        save("scmc_report_colmap", "{id:7,number:'M1',name:'映射1',mapinfo_tag:'{\"srccol\":[\"dimx\"],\"repocol\":[\"rdimx\"]}'}");
        save("scmc_report_conf", "{number:'C1',name:'即时库存',repo:'im_real_bal_repo',report:'im_real_bal_rpt',status:'1',"
                + "srcentry:[{srcentity:'im_inv_realbalance',colmap:7}],colsentry:[{repo_col:'rdimx',caltype:'B'}]}");
        Map<String, String> log = run(1002);
        assertEquals(null, log.get("扩展维度X（dimx）"));
        assertEquals("fail: 报表字段映射配置没有配置新增的普通维度：映射1（M1）。", log.get("扩展维度Y（dimy）"));
        assertEquals("fail: 报表数据源配置没有调整新增的普通维度的计算类型为维度：即时库存（C1）。", log.get("中间表维度X（rdimx）"));

        // C2's sdimx uses caltype A and yields no entry under item 1003, while dimy is still
        // reported.
        save("scmc_report_colmap", "{id:8,number:'M2',name:'映射2',mapinfo_tag:'{\"srccol\":[\"dimx\"],\"repocol\":[\"sdimx\"]}'}");
        save("scmc_report_conf", "{number:'C2',name:'保质期',repo:'im_shelf_life_repo',report:'im_shelf_life_rpt',status:'1',"
                + "srcentry:[{srcentity:'im_inv_realbalance',colmap:8}],colsentry:[{repo_col:'sdimx',caltype:'A'}]}");
        assertEquals(null, run(1003).get("保质期维度X（sdimx）"));
        assertTrue(run(1003).containsKey("扩展维度Y（dimy）"));
    }

    @Test
    void queryConfigsMustHoldTheAddedDimensions() {
        // Q1 holds dimx and Q2 does not. dimx gets a warning naming Q2 as the one config that
        // lacks it, and dimy fails because no config holds it.
        save("im_invqueryconf", "{number:'Q1',name:'查询1',enable:'1',usetype:'A',entryentity:[{invacccol:'dimx'},{invacccol:'material'}]}");
        save("im_invqueryconf", "{number:'Q2',name:'查询2',enable:'1',usetype:'A',entryentity:[{invacccol:'material'}]}");
        Map<String, String> log = run(1004);
        assertEquals("fail", log.get("="));
        assertEquals("warning: 部分库存查询配置没有配置新增的普通维度：查询2（Q2）共1条。", log.get("扩展维度X（dimx）"));
        assertEquals("fail: 所有库存查询配置没有配置新增的普通维度。", log.get("扩展维度Y（dimy）"));
    }

    @Test
    void matchConfigsAreTheUseTypeBConfigs() {
        // A usetype A config alone does not satisfy item 1005; adding a usetype B config with both
        // dimensions leaves only the "=" key.
        save("im_invqueryconf", "{number:'Q1',name:'查询1',enable:'1',usetype:'A',entryentity:[{invacccol:'dimx'}]}");
        assertTrue(run(1005).get("").startsWith("fail: "));
        save("im_invqueryconf", "{number:'Q3',name:'匹配1',enable:'1',usetype:'B',entryentity:[{invacccol:'dimx'},{invacccol:'dimy'}]}");
        Map<String, String> log = run(1005);
        assertEquals("success", log.get("="));
        assertEquals(1, log.size());
    }

    @Test
    void rulesOfOneBalanceTableMustMatchEachDimensionAlike() {
        rule(1, "im_inv_realbalance", "material=0,dimx=0");
        rule(2, "im_inv_realbalance", "material=0,dimx=5");
        rule(3, "im_inv_realbalance", "material=0,dimx=5");
        // R4 has devtype 2 and masterid 3, so it is saved as an extension of R3.
        save("bal_balanceupdaterule", "{id:4,number:'R4',name:'扩展',balancetablenumber:'im_inv_realbalance',custstatus:'1',devtype:'2',masterid:3}");
        // material is matched with 0 by every rule and gets no entry. dimx is 0 in R1 and 5 in R2,
        // so both are named and the overall result is warning.
        Map<String, String> log = run(1006);
        assertEquals("warning", log.get("="));
        assertEquals(null, log.get("物料（material）"));
        assertTrue(log.get("扩展维度X（dimx）").contains("规则2（R2）共1条匹配方式为不匹配。"));
        assertTrue(log.get("扩展维度X（dimx）").contains("规则1（R1）共1条匹配方式为取源单字段。"));

        // Item 1009 fails with an empty log text for material.
        Map<String, String> none = run(1009);
        assertEquals("fail", none.get("="));
        assertEquals("fail: ", none.get("物料（material）"));
    }

    @Test
    void reportColumnMappingsMustFillEachFieldAlike() {
        // With no age report source, the message sits under the key "null" because that entry's
        // ckfield is null.
        assertEquals("fail: 暂无启用库龄报表数据源配置，请先启用后再进行检查。", run(1010).get("null"));
        // M1 fills lot from a source field and leaves owner empty; M2 fills lot with default value
        // 1. lot therefore warns about both styles, owner is empty everywhere, and 业务日期 is in
        // neither mapping, so it gets no entry.
        save("scmc_report_colmap", "{id:7,number:'M1',name:'映射1',mapinfo_tag:'{\"repocol\":[\"lot\",\"owner\"],\"srccol\":[\"lot\",\"\"],\"defval\":[\"\",\"\"]}'}");
        save("scmc_report_colmap", "{id:8,number:'M2',name:'映射2',mapinfo_tag:'{\"repocol\":[\"lot\"],\"srccol\":[\"\"],\"defval\":[\"1\"]}'}");
        save("scmc_report_conf", "{number:'C1',name:'库龄',repo:'im_age_repo',report:'im_age_rpt',status:'1',"
                + "srcentry:[{colmap:7},{colmap:8}]}");
        Map<String, String> log = run(1010);
        assertEquals("warning", log.get("="));
        assertEquals("warning: 报表字段映射配置不一致：\n映射1（M1）共1条配置的来源字段。\n映射2（M2）共1条配置的默认值。\n", log.get("批号"));
        assertEquals("warning: 报表字段映射配置都为空。", log.get("货主"));
        assertNull(log.get("业务日期"));
    }
}
