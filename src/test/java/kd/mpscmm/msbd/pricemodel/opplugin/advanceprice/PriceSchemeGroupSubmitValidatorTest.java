/*
 * Tests the submit check of msbd_quoteschemegroup. The group number must not start with a digit
 * and may use only English letters, digits and underscores. With price source A, the group needs
 * scheme rows, and every scheme must keep its fields in one entry. With price source B, the group
 * needs a numeric or text quote field, and a numeric one when mulprice is B. submit() returns the
 * list of messages as a string.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import static kd.mpscmm.msbd.pricemodel.PriceData.messages;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B11: the price scheme group submit check (price source A = scheme, B = bill field; mulprice B = can edit, C = manual). */
class PriceSchemeGroupSubmitValidatorTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
    }

    private static String submit(String json) {
        return messages("msbd_quoteschemegroup", "submit", json).toString();
    }

    @Test
    void aGroupOfSchemesInOneEntryIsSubmitted() {
        // Scheme 611 has its condition field on billentry.material and its result field on
        // billentry.price, so both lie in one entry.
        save("plat_quotescheme", "{id:611,number:'S1',quoteentity:'sm_salorder',entryentity:[{quotesign:'billentry.material'}],"
                + "entryresult:[{quotesignr:'billentry.price'}]}");
        assertEquals("[]", submit("{number:'G_1',quoteentity:'sm_salorder',mulprice:'A',pricesource:'A',entry:[{quotescheme:611}]}"));
    }

    @Test
    void theNumberBecomesAFormulaVariable() {
        // mulprice C with no price source gives only the number message, so the number rule is
        // checked on its own.
        assertEquals("[编码“1G”不符合规范，禁止取价方案组编码使用数字开头。]",
                submit("{number:'1G',quoteentity:'sm_salorder',mulprice:'C'}"));
        assertEquals("[编码“价格G”不符合规范，请采用英文字母、数字和下划线进行命名。]",
                submit("{number:'价格G',quoteentity:'sm_salorder',mulprice:'C'}"));
    }

    @Test
    void aSchemeSourceNeedsSchemesInOneEntry() {
        // A scheme source with no rows, a row with no scheme, and a scheme whose condition is on
        // billentry but whose result is on deliveryentry each fail.
        assertEquals("[“方案排序”分录没有录入数据不允许提交。]",
                submit("{number:'G2',quoteentity:'sm_salorder',mulprice:'A',pricesource:'A'}"));
        assertEquals("[“方案排序”分录中第1行的取价方案为空，不允许提交。]",
                submit("{number:'G3',quoteentity:'sm_salorder',mulprice:'A',pricesource:'A',entry:[{}]}"));
        save("plat_quotescheme", "{id:612,number:'S2',quoteentity:'sm_salorder',entryentity:[{quotesign:'billentry.material'}],"
                + "entryresult:[{quotesignr:'deliveryentry.deliveryqty'}]}");
        assertEquals("[取价方案必须是同一分录，请维护。]",
                submit("{number:'G4',quoteentity:'sm_salorder',mulprice:'A',pricesource:'A',entry:[{quotescheme:612}]}"));
    }

    @Test
    void aBillFieldSourceNeedsANumberOrATextThatCannotBeEdited() {
        // The expected message ends in a space, and the comparison is exact, so that space must
        // stay.
        assertEquals("[“取价单据字段”不能为空。 ]",
                submit("{number:'G5',quoteentity:'sm_salorder',mulprice:'A',pricesource:'B'}"));
        // bizdate is neither a number nor text, so it is refused.
        assertEquals("[请选择数值类型或字符类型的“取价单据字段”。]",
                submit("{number:'G6',quoteentity:'sm_salorder',mulprice:'A',pricesource:'B',quotesign:'bizdate'}"));
        // billno is text, which is refused when mulprice is B. The numeric billentry.price passes
        // below.
        assertEquals("[手工可改时请选择数值类型的“取价单据字段”。]",
                submit("{number:'G7',quoteentity:'sm_salorder',mulprice:'B',pricesource:'B',quotesign:'billno'}"));
        assertTrue(messages("msbd_quoteschemegroup", "submit",
                "{number:'G8',quoteentity:'sm_salorder',mulprice:'B',pricesource:'B',quotesign:'billentry.price'}").isEmpty());
    }
}
