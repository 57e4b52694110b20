/*
 * Tests the submit check of msbd_calculationstrategy. reset() saves two quote scheme groups whose
 * quote fields lie in different entries, billentry for 621 and deliveryentry for 622. This lets
 * the tests put factors and formulas on the same entry or on different entries. submit() returns
 * the list of messages as a string, and "[]" means the submit passed.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import static kd.mpscmm.msbd.pricemodel.PriceData.messages;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B10: the calculation strategy submit check. */
class PriceCalStrategySubmitValidatorTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
        // Group G1 (621) sits on billentry.price, and the formula in the first test refers to it
        // by its number.
        save("msbd_quoteschemegroup", "{id:621,number:'G1',quoteentity:'sm_salorder',mulprice:'A',pricesource:'B',quotesign:'billentry.price'}");
        // Group G2 (622) sits on deliveryentry, so mixing it with billentry fields breaks the
        // one-entry rule.
        save("msbd_quoteschemegroup", "{id:622,number:'G2',quoteentity:'sm_salorder',mulprice:'A',pricesource:'B',quotesign:'deliveryentry.deliveryqty'}");
    }

    private static String submit(String json) {
        return messages("msbd_calculationstrategy", "submit", json).toString();
    }

    @Test
    void aStrategyWithFactorsAndFormulasOnOneEntryIsSubmitted() {
        // Factor 621 and the formula field billentry.price both lie on billentry.
        assertEquals("[]", submit("{number:'C1',quoteentity:'sm_salorder',factor:[{quoteschemegroup:621}],"
                + "calformula:[{quotesign:'billentry.price',formula:'G1*1.1'}]}"));
    }

    @Test
    void rowsMayNotRepeatAndEachFormulaNeedsAFieldOrFactor() {
        // One submit yields three messages, so the check collects every error instead of stopping
        // at the first. Factor row 2 repeats row 1, formula row 2 repeats row 1, and formula row 3
        // has neither a quote field nor a process factor.
        assertEquals("[计算因子分录取价方案组第2行与1行重复，不允许存在相同的取价方案组。, "
                + "计算公式分录取价单据字段第2行与1行重复，不允许存在相同的取价单据字段。, "
                + "“计算公式”第3行，请至少录入“取价单据字段”或“过程因子”。]",
                submit("{number:'C2',quoteentity:'sm_salorder',factor:[{quoteschemegroup:621},{quoteschemegroup:621}],"
                        + "calformula:[{quotesign:'billentry.price'},{quotesign:'billentry.price'},{formula:'1'}]}"));
    }

    @Test
    void theQuoteFieldMustBeANumberAndAtLeastOneMustBeGiven() {
        save("msbd_processfactor", "{id:631,number:'P1'}");
        // billno is not a number, so it is refused as a quote field.
        assertEquals("[“计算公式”第1行，请选择数值类型的“取价单据字段”。]",
                submit("{number:'C3',quoteentity:'sm_salorder',calformula:[{quotesign:'billno'}]}"));
        // A formula that has only a process factor fails, because at least one formula row needs a
        // quote field.
        assertEquals("[请维护”计算公式“分录的“取价单据字段”。]",
                submit("{number:'C4',quoteentity:'sm_salorder',calformula:[{processfactor:631}]}"));
    }

    @Test
    void quoteFieldsAndFactorFieldsMustShareOneEntry() {
        // C5 mixes quote fields from two entries, C6 mixes factors from two entries, and C7 has
        // factors and quote fields on different entries.
        assertEquals("[“取价单据字段”必须是同一分录，请维护。]",
                submit("{number:'C5',quoteentity:'sm_salorder',calformula:[{quotesign:'billentry.price'},{quotesign:'deliveryentry.deliveryqty'}]}"));
        assertEquals("[计算因子必须是同一分录，请维护。]",
                submit("{number:'C6',quoteentity:'sm_salorder',factor:[{quoteschemegroup:621},{quoteschemegroup:622}],"
                        + "calformula:[{quotesign:'billentry.price'}]}"));
        assertEquals("[计算因子和“取价单据字段”必须是同一分录，请维护。]",
                submit("{number:'C7',quoteentity:'sm_salorder',factor:[{quoteschemegroup:622}],calformula:[{quotesign:'billentry.price'}]}"));
    }
}
