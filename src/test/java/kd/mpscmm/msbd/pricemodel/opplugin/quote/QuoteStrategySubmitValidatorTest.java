/*
 * Tests the submit checks of plat_quotestrategy and pm_quotestrategy. Every scheme row and
 * calculation row needs a termination. plat needs scheme rows, while pm needs scheme rows or
 * calculation rows. A new-mode strategy needs preconditions. For a dimension scheme on
 * msbd_pricetax_expenses, the scheme fields are resolved through enabled sbs_billfieldmapping
 * records for both the quote bill and the price source, and the resolved bill fields must lie in
 * one entry. reset() saves the dimension scheme 601 that each test refers to.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.messages;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B8: the quote strategy submit checks (rows and termination, and the bill mappings of dimension schemes). */
class QuoteStrategySubmitValidatorTest {

    /**
     * A new-mode strategy with precondition bill sm_salorder and one row of scheme 601, so the
     * mapping checks run.
     */
    private static final String NEW_MODE_STRATEGY = "{number:'Q1',isnewmode:true,conditionentryentity:[{quotebill:'sm_salorder'}],"
            + "entryentity:[{quotescheme:601,terminationsign:'price',terminationsigndesc:'单价'}]}";

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
        save("bos_entityobject", "{id:'msbd_pricetax_expenses',number:'msbd_pricetax_expenses',name:'价格模型'}");
        // The condition field material and the result field price of this scheme are fields of
        // msbd_pricetax_expenses. They only reach real bill fields through the mappings.
        save("plat_quotescheme", "{id:601,number:'S1',name:'维度方案',quoteentity:'msbd_pricetax_expenses',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'material',sourcesign:'material',quotesignname:'物料',sourcesignname:'物料'}],"
                + "entryresult:[{quotesignr:'price',sourcesignr:'price',quotesignnamer:'单价',sourcesignnamer:'单价'}]}");
    }

    /**
     * cols is a JSON array of target/source column pairs mapped into msbd_pricetax_expenses.
     */
    private static void mapping(String sourceBill, String cols) {
        save("sbs_billfieldmapping", "{targetobj:'msbd_pricetax_expenses',sourcebill:'" + sourceBill + "',isenable:true,colsmap:" + cols + "}");
    }

    @Test
    void eachRowNeedsItsTerminationAndAStrategyNeedsRows() {
        save("msbd_calculationstrategy", "{id:701,number:'C1'}");
        // Row 1 has terminationsigndesc but no terminationsign and passes, while row 2 has
        // neither. The calculation row is checked the same way.
        assertEquals("[请录入“方案排序”分录第2行的“取到价格终止”。, 请录入“计算排序”分录第1行的“取到价格终止”。]",
                messages("plat_quotestrategy", "submit", "{number:'Q2',entryentity:[{quotescheme:601,terminationsigndesc:'单价'},"
                        + "{quotescheme:601}],calentry:[{calstrategy:701}]}").toString());
        assertEquals("[请录入“方案排序”。]", messages("plat_quotestrategy", "submit", "{number:'Q3'}").toString());
        // pm_quotestrategy asks for either kind of rows, while plat_quotestrategy asks for scheme
        // rows.
        assertEquals("[请录入“方案排序”或“计算排序”。]", messages("pm_quotestrategy", "submit", "{number:'Q4'}").toString());
        assertEquals("[请录入“前置条件”。]", messages("plat_quotestrategy", "submit",
                "{number:'Q5',isnewmode:true,entryentity:[{quotescheme:601,terminationsigndesc:'单价'}]}").toString());
    }

    @Test
    void aNewModeStrategyWithMappedFieldsInOneEntryIsSubmitted() {
        // Both mappings send material and price into one entry, billentry for the order and
        // priceentry for the price list.
        mapping("sm_salorder", "[{targetobjcol:'material',sourcebillcol:'billentry.material'},{targetobjcol:'price',sourcebillcol:'billentry.price'}]");
        mapping("sm_pricelist", "[{targetobjcol:'material',sourcebillcol:'priceentry.material'},{targetobjcol:'price',sourcebillcol:'priceentry.price'}]");
        assertTrue(messages("plat_quotestrategy", "submit", NEW_MODE_STRATEGY).isEmpty());
    }

    @Test
    void dimensionFieldsMustResolveThroughTheMappingsIntoOneEntry() {
        // The order maps price into deliveryentry but material into billentry. The price list has
        // no price mapping, so both messages appear.
        mapping("sm_salorder", "[{targetobjcol:'material',sourcebillcol:'billentry.material'},{targetobjcol:'price',sourcebillcol:'deliveryentry.deliveryqty'}]");
        mapping("sm_pricelist", "[{targetobjcol:'material',sourcebillcol:'priceentry.material'}]");
        assertEquals("[取价单据“销售订单”的取价方案“维度方案”配置有误，“目标实体字段”必须是同一分录，请维护。, "
                + "取价方案“维度方案”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“销售价目表”与价格模型字段“单价”的通用映射配置。]",
                messages("plat_quotestrategy", "submit", NEW_MODE_STRATEGY).toString());
    }

    @Test
    void aPriceSourceWithoutMappingFailsTheWholeBatch() {
        // With no sm_pricelist mapping at all, only the single missing-mapping message appears,
        // not the per-scheme messages.
        mapping("sm_salorder", "[{targetobjcol:'material',sourcebillcol:'billentry.material'}]");
        assertEquals("[未维护销售价目表与价格模型的通用映射配置。]", messages("plat_quotestrategy", "submit", NEW_MODE_STRATEGY).toString());
    }
}
