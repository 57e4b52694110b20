/*
 * Builds the data the inspection tests run on and reads back what the inspection wrote. bill saves
 * bills of the test entity with one entry line per quantity given. validUnit and pluginUnit save
 * inspect units of the two kinds the executors handle. unitIds turns units into the id list the
 * inspect log is created from. detailRows and logEntry find the results again, by direct SQL and
 * through the loaded log.
 */
package kd.mpscmm.msbd.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Input the inspection tests make: bills of the test entity, inspect units, and reading back the log detail.
 */
public final class InspectTestData {

    /**
     * The entity every test bill belongs to and every test unit points at.
     */
    public static final String BILL = "msbd_inspecttestbill";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private InspectTestData() {
    }

    /** The entity registry row an inspect unit points at. */
    public static void registerEntity(String entityNumber) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        // Only the id is set, to the entity number itself; units refer to the entity by that
        // value.
        entity.set("id", entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }

    /**
     * Saves one bill with a single billentry line per value in qtys, in order. For example,
     * bill("BILL-1", "C", 150, 5, 3) gives total 150 and lines with qty 5 and 3, and passing no
     * qtys gives a bill with no lines.
     */
    public static DynamicObject bill(String billNo, String status, int totalAmount, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("totalamount", BigDecimal.valueOf(totalAmount));
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.valueOf(qty));
        }
        // The bill is saved before it is returned, so callers can read its pk value.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A validation unit with one enabled rule (ConditionValidation JSON) and one disabled rule that would fail every bill. */
    public static DynamicObject validUnit(String entity, String expression, String entityKey, boolean trueThrow, String message) {
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("msbd_inspectunit");
        unit.set("entity", entity);
        DynamicObject rule = unit.getDynamicObjectCollection("validentity").addNew();
        rule.set("validenable", true);
        // The arguments are inserted into the JSON without escaping, so callers pass text without
        // double quotes. trueThrow is written as a JSON boolean, and the message sits under the
        // zh_CN key.
        rule.set("validjson_tag", String.format("{\"expression\":\"%s\",\"entityKey\":\"%s\",\"trueThrow\":%s,\"message\":{\"zh_CN\":\"%s\"}}",
                expression, entityKey, trueThrow, message));
        DynamicObject off = unit.getDynamicObjectCollection("validentity").addNew();
        off.set("validenable", false);
        // Because it would flag every bill, any test that finds only the expected rows also shows
        // that disabled rules are skipped.
        off.set("validjson_tag", "{\"expression\":\"1 = 1\",\"trueThrow\":true,\"message\":\"never\"}");
        SaveServiceHelper.save(new DynamicObject[]{unit});
        return unit;
    }

    /**
     * Adds one enabled plug-in row per class name, in argument order; the class need not be a
     * plug-in.
     */
    public static DynamicObject pluginUnit(String entity, String... pluginClasses) {
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("msbd_inspectunit");
        unit.set("entity", entity);
        for (String pluginClass : pluginClasses) {
            DynamicObject row = unit.getDynamicObjectCollection("pluginentry").addNew();
            row.set("pluginenable", true);
            row.set("pluginclassurl", pluginClass);
        }
        SaveServiceHelper.save(new DynamicObject[]{unit});
        return unit;
    }

    /**
     * Collects the pk values in argument order; InspectLogToolsInfo takes this list to create one
     * log entry per unit.
     */
    public static List<Object> unitIds(DynamicObject... units) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject unit : units) {
            ids.add(unit.getPkValue());
        }
        return ids;
    }

    /** The detail rows of a log entry: {fseq, fobjid, fobjentryid, fobjtypeid, fobjdes, fbizuniquesympol}, by fseq. */
    public static List<Object[]> detailRows(Object entryId) {
        List<Object[]> rows = new ArrayList<>();
        // Queries the detail table through the scm route, sorted by fseq; try-with-resources
        // closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"),
                "select fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol from t_msbd_inspectlogentry_e where fentryid=? order by fseq",
                new Object[]{entryId})) {
            for (Row row : ds) {
                rows.add(new Object[]{row.getInteger("fseq"), row.getLong("fobjid"), row.getLong("fobjentryid"),
                        row.getString("fobjtypeid"), row.getString("fobjdes"), row.getString("fbizuniquesympol")});
            }
        }
        // An entry with no details gives an empty list rather than null.
        return rows;
    }

    /** The log entry of a unit. */
    public static DynamicObject logEntry(DynamicObject log, DynamicObject unit) {
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            // The unit's pk is compared with equals against a boxed long, so a match needs the pk
            // to be a Long.
            if (unit.getPkValue().equals(row.getLong("inspectunit"))) {
                return row;
            }
        }
        // Fails the calling test at once instead of returning null.
        throw new AssertionError("no log entry for unit " + unit.getPkValue());
    }
}
