/*
 * Tests the quote log report plat_quotelogview against logs saved in plat_quotelog. reset()
 * registers the sales order entity, saves a price-position record for sm_salorder, and saves one
 * order with two entry rows. Each test saves log rows that carry that order's pk and entry pks,
 * then queries the report through filter(). rows() flattens each result row to
 * "billno/seq/position name/result", so a single assertEquals checks both the content and the
 * order of the rows. reset() must run before any log is saved, because the log JSON reads order
 * and entryId().
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B13: the quote log report over plat_quotelog joined with the quoted bills. */
class QuoteLogQueryPluginTest {

    /**
     * Set anew by reset() before each test. Its pk and entry pks are written into the log rows so
     * the report can join each log back to a bill row.
     */
    private DynamicObject order;

    @BeforeEach
    void reset() {
        // Host.reset() clears all earlier data first, so a test sees only the records it saves
        // itself.
        Host.reset();
        PriceData.salOrderEntity();
        save("msbd_priceinfoinit", "{billmodel:'sm_salorder',priceposition:'billentry'}");
        // The two entry rows become seq 1 and seq 2 in the report; entryId(0) and entryId(1) point
        // at them.
        order = save("sm_salorder", "{billno:'SO01',org:100,bizdate:'2026-06-01',billentry:[{qty:2},{qty:3}]}");
    }

    /**
     * row is 0-based, so entryId(1) is the second entry row, which the report shows with seq 2.
     */
    private Object entryId(int row) {
        return order.getDynamicObjectCollection("billentry").get(row).getPkValue();
    }

    /**
     * Every filter fixes org 100, bill type sm_salorder and an empty bill number. items are then
     * read as key/value pairs, so items must have even length, or items[i + 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ReportQueryParam filter(Object... items) {
        FilterInfo info = new FilterInfo();
        info.addFilterItem("quoteorgfield", make("bos_org", "{id:100}"));
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.add(make("bos_entityobject", "{id:'sm_salorder',number:'sm_salorder'}"));
        info.addFilterItem("quotebillfield", bills);
        info.addFilterItem("quotebillnofield", "");
        for (int i = 0; i < items.length; i += 2) {
            info.addFilterItem((String) items[i], items[i + 1]);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(info);
        return param;
    }

    private static List<String> rows(DataSet result) {
        List<String> out = new ArrayList<>();
        // getString returns null for a column that has no value, and string concatenation prints
        // it as "null". This is why a log that has no bill shows as "null/null/null/...".
        for (Row row : result) {
            out.add(row.getString("quotebillno") + "/" + row.getString("quotebillseq") + "/"
                    + row.getString("pricepositionname") + "/" + row.getString("logresult"));
        }
        return out;
    }

    @Test
    void normalLogsOfTheOrgShowTheirBillRowsBesideTheExceptionLogs() {
        // Five logs: two org-100 A logs on the order's rows are kept; the org-200 log and the log
        // with calstrategy 9 drop out; the B log with no bill is kept. The second row is logged
        // before the first row, but the report lists the first row first.
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',priceposition:'billentry',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(1) + ",logtype:'A',logresult:'second row priced',quotestarttime:'2026-06-02 10:00:00'}");
        // This log has no priceposition, yet its report row shows the same position name as the
        // log at 66.
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(0) + ",logtype:'A',logresult:'first row priced',quotestarttime:'2026-06-02 09:00:00'}");
        save("plat_quotelog", "{quoteorg:200,quotebill:'sm_salorder',priceposition:'billentry',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(0) + ",logtype:'A',logresult:'other org'}");
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',priceposition:'billentry',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(0) + ",logtype:'A',calstrategy:9,logresult:'by a calculation strategy'}");
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',logtype:'B',logresult:'no strategy',quotestarttime:'2026-06-02 11:00:00'}");
        // No extra filter items, so only the fixed org, bill type and bill number apply.
        List<String> rows = rows(Host.queryReport("plat_quotelogview", filter()));
        assertEquals("[null/null/null/no strategy, SO01/1/物料明细/first row priced, SO01/2/物料明细/second row priced]",
                rows.toString());
    }

    @Test
    void aBillAndEntryIdShowOnlyThatRowsLog() {
        // logkey is the bill pk and the entry pk joined by "$$".
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',priceposition:'billentry',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(0) + ",logtype:'A',logresult:'first',logkey:'" + order.getPkValue() + "$$" + entryId(0) + "'}");
        save("plat_quotelog", "{quoteorg:100,quotebill:'sm_salorder',priceposition:'billentry',quotebillid:" + order.getPkValue()
                + ",quotebillentryid:" + entryId(1) + ",logtype:'A',logresult:'second',logkey:'" + order.getPkValue() + "$$" + entryId(1) + "'}");
        // Filtering by the bill pk and entryId(1) leaves only the log of the second row, shown
        // with seq 2.
        List<String> rows = rows(Host.queryReport("plat_quotelogview",
                filter("quotebillidfield", order.getPkValue(), "quotebillentryidfield", entryId(1))));
        assertEquals("[SO01/2/物料明细/second]", rows.toString());
    }
}
