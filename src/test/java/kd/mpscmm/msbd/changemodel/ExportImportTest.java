/*
 * Checks that a change model and a change white list can be imported again after export only while
 * their stored hash still matches the content. It also checks that a change model import is
 * refused when its source bill has no white list. Each test saves records, runs the list's
 * exportlist operation on one row so that the stored record carries a hashcode, and then rebuilds
 * the export JSON by hand. That JSON goes through a temporary file into the form's importData. An
 * empty list of messages means the import succeeded.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Host;

class ExportImportTest {

    /**
     * Runs before every test, because each test saves its own model or white list and then loads
     * it back by primary key.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves a type "A" white list for the fixture's source bill, with one entryentity row per
     * given field and canchange set to true. Called with no fields, it saves a list with no
     * entries.
     */
    private static DynamicObject whiteList(String... fields) {
        DynamicObject white = BusinessDataServiceHelper.newDynamicObject("msbd_changewhitelist");
        white.set("changebill", ChangeFixture.SRC);
        white.set("type", "A");
        for (String f : fields) {
            DynamicObject w = white.getDynamicObjectCollection("entryentity").addNew();
            w.set("fieldid", f);
            w.set("canchange", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {white});
        return white;
    }

    /**
     * Opens the list form, selects the single row with primary key pk and runs exportlist. The
     * tests never read that operation's output; they only reload the record afterwards to read the
     * hashcode it now carries.
     */
    private static void export(String listFormId, Object pk) {
        FormView list = Host.openList(listFormId);
        list.selectListRows(pk);
        list.invokeOperation("exportlist");
    }

    /**
     * Base data references are written by number, so for example ref("x") becomes {"number":"x"}.
     */
    private static JSONObject ref(String number) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        return ref;
    }

    /** The export written to a file, read back as text and imported (the file's texts are fresh ones). */
    private static List<String> importFile(String formId, JSONObject export) throws IOException {
        // The JSON is written as UTF-8 to a real file and parsed back from the text, so the import
        // receives new objects. Later changes the test makes to the passed JSON cannot reach an
        // import that already ran. The file is deleted before the import.
        Path file = Files.createTempFile(formId, ".json");
        Files.write(file, export.toJSONString().getBytes(StandardCharsets.UTF_8));
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Files.delete(file);
        // importData returns one message per refusal; the tests compare its toString with a
        // single-message form such as "[...]".
        return Host.openForm(formId).importData(Collections.singletonList(JSON.parseObject(text)));
    }

    /** The export file of a change model (references by number, entries with ids). */
    private static JSONObject exported(DynamicObject m) {
        JSONObject json = new JSONObject();
        json.put("id", m.getPkValue());
        json.put("number", m.getString("number"));
        JSONObject name = new JSONObject();
        name.put("zh_CN", m.getString("mul_name"));
        json.put("mul_name", name);
        json.put("changetype", m.getString("changetype"));
        json.put("srcbill", ref(ChangeFixture.SRC));
        json.put("xbill", ref(ChangeFixture.XBILL));
        json.put("updatetype", m.getString("updatetype"));
        json.put("validoptype", m.getString("validoptype"));
        json.put("enable", m.getString("enable"));
        json.put("rowcancel", m.getBoolean("rowcancel"));
        // The hashcode comes unchanged from the stored record; the import checks the rest of the
        // file against it.
        json.put("hashcode", m.getString("hashcode"));
        // Each mapping row keeps its stored id and values, with the three flags read through
        // getBoolean. Changing any one of them must stop the content matching the hashcode.
        JSONArray rows = new JSONArray();
        for (DynamicObject r : m.getDynamicObjectCollection("mappingentity")) {
            JSONObject row = new JSONObject();
            for (String k : new String[] {"id", "targetfield", "targetfieldname", "sourcefield", "sourcefieldname"}) {
                row.put(k, r.get(k));
            }
            for (String k : new String[] {"canenable", "canwriteback", "canlog"}) {
                row.put(k, r.getBoolean(k));
            }
            rows.add(row);
        }
        json.put("mappingentity", rows);
        // These four entries are always written as empty arrays, whatever the model holds.
        for (String e : new String[] {"billtypeentity", "revisefields", "validentity", "pluginentity"}) {
            json.put(e, new JSONArray());
        }
        return json;
    }

    /** J3: a change model exported from the list imports again; a changed export is refused. */
    @Test
    void changeModelExportImportKeepsIntegrity() throws IOException {
        DynamicObject m = ChangeFixture.changeModel("manual", "bizvalid");
        whiteList("billno", "remark", "material", "qty", "price");
        export("plat_changemodel_list", m.getPkValue());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(m.getPkValue(), "plat_changemodel");
        // The export leaves a 64-character hashcode on the stored model.
        assertEquals(64, stored.getString("hashcode").length());

        List<String> ok = importFile("plat_changemodel", exported(stored));
        assertTrue(ok.isEmpty(), ok.toString());

        JSONObject tampered = exported(stored);
        // The fixture model has five mapping rows, so index 3 is the fourth. Flipping its
        // canwriteback while keeping the old hashcode makes the import report the data as modified
        // or not exported.
        tampered.getJSONArray("mappingentity").getJSONObject(3).put("canwriteback", false);
        assertEquals("[数据已被修改或不是导出的，不允许导入。]", importFile("plat_changemodel", tampered).toString());
    }

    /** J3: the source bill of an imported change model needs a white list. */
    @Test
    void changeModelImportNeedsWhiteList() throws IOException {
        // No white list is saved in this test, so even an unchanged export is refused, with a
        // message naming the source bill.
        DynamicObject m = ChangeFixture.changeModel("manual", "bizvalid");
        export("plat_changemodel_list", m.getPkValue());
        JSONObject file = exported(BusinessDataServiceHelper.loadSingle(m.getPkValue(), "plat_changemodel"));

        assertEquals("[变更单据“pm_purorderbill”需要设置变更白名单，才可以维护变更方案。]",
                importFile("plat_changemodel", file).toString());
    }

    /** J6: a white list exported from its list imports again; a changed export is refused. */
    @Test
    void whiteListExportImportKeepsIntegrity() throws IOException {
        // Only the source bill's entities are prepared; no change model exists in this test.
        ChangeFixture.entities(ChangeFixture.SRC);
        DynamicObject white = whiteList("qty");
        export("msbd_changewhitelist_list", white.getPkValue());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(white.getPkValue(), "msbd_changewhitelist");

        // The white list file is built by hand from its one entry's id and its three flags as
        // stored.
        JSONObject file = new JSONObject();
        file.put("id", stored.getPkValue());
        file.put("changebill", ref(ChangeFixture.SRC));
        file.put("type", "A");
        file.put("hashcode", stored.getString("hashcode"));
        JSONArray rows = new JSONArray();
        DynamicObject e = stored.getDynamicObjectCollection("entryentity").get(0);
        JSONObject row = new JSONObject();
        row.put("id", e.getPkValue());
        row.put("fieldid", "qty");
        row.put("canrevise", e.getBoolean("canrevise"));
        row.put("canchange", e.getBoolean("canchange"));
        row.put("canbatchange", e.getBoolean("canbatchange"));
        rows.add(row);
        file.put("entryentity", rows);
        List<String> ok = importFile("msbd_changewhitelist", file);
        assertTrue(ok.isEmpty(), ok.toString());

        // The same row object is changed after the first import, whose parsed copy was already
        // consumed. The second file keeps the old hashcode and is refused.
        row.put("canbatchange", true);
        assertEquals("[数据已被修改或不是导出的，不允许导入。]", importFile("msbd_changewhitelist", file).toString());
    }
}
