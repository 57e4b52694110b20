/*
 * Tests the submit check of plat_quotescheme. submit() builds the scheme with make(), runs submit
 * on it and returns the messages, so an empty list means the submit passed. In the condition and
 * result mappings, the source and quote field types must match unless the row's matchflag is
 * 'configured'. A source field marked as the scheme group price must be numeric, and the quote
 * fields must lie in one entry. A scheme whose quote entity is msbd_pricetax_expenses skips the
 * type and entry checks.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B7: the quote scheme submit check. */
class QuoteSchemeSubmitValidatorTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
    }

    private static List<String> submit(String json) {
        return Host.runOperation("plat_quotescheme", "submit", make("plat_quotescheme", json))
                .getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void aSchemeWhoseFieldsPairUpInOneEntryIsSubmitted() {
        // Material maps to material and price to price, all quote fields are on billentry, and the
        // group price source is numeric.
        assertTrue(submit("{number:'S1',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{sourcesign:'priceentry.material',quotesign:'billentry.material'}],"
                + "entryresult:[{sourcesignr:'priceentry.price',quotesignr:'billentry.price',schemegroupprice:true}]}").isEmpty());
    }

    @Test
    void fieldTypesMustPairUpUnlessTheMatchIsByConfiguration() {
        // Text maps to a number in the condition row, and a number to text in the result row. Each
        // mapping entry gets its own message, the condition entry first.
        assertEquals("[取价条件映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。, 取价结果映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。]",
                submit("{number:'S2',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                        + "entryentity:[{sourcesign:'billno',quotesign:'billentry.qty'}],"
                        + "entryresult:[{sourcesignr:'priceentry.price',quotesignr:'billno'}]}").toString());
        // This has the same mismatched condition row as S2, but matchflag 'configured' lets it
        // pass.
        assertTrue(submit("{number:'S3',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{sourcesign:'billno',quotesign:'billentry.qty',matchflag:'configured'}]}").isEmpty());
    }

    @Test
    void aSchemeGroupPriceNeedsANumericSourceFieldAndQuoteFieldsOneEntry() {
        // billno is text, so it cannot be marked as the scheme group price.
        assertEquals("[请选择数值类型的“价格来源字段”配置为”作为方案组价格“。]",
                submit("{number:'S4',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                        + "entryresult:[{sourcesignr:'billno',quotesignr:'billno',schemegroupprice:true}]}").toString());
        // The types match, but the quote fields lie on billentry and on deliveryentry.
        assertEquals("[“取价单据字段”必须是同一分录，请维护。]",
                submit("{number:'S5',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                        + "entryentity:[{sourcesign:'priceentry.price',quotesign:'billentry.qty'}],"
                        + "entryresult:[{sourcesignr:'priceentry.price',quotesignr:'deliveryentry.deliveryqty'}]}").toString());
    }

    @Test
    void aDimensionSchemeSkipsTypeAndEntryChecks() {
        // The entity must exist before the scheme can name it as its quote entity.
        save("bos_entityobject", "{id:'msbd_pricetax_expenses',number:'msbd_pricetax_expenses',name:'价格模型'}");
        // This scheme mixes text with a number and header with entry fields, yet it passes.
        assertTrue(submit("{number:'S6',quoteentity:'msbd_pricetax_expenses',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{sourcesign:'billno',quotesign:'qty'}],"
                + "entryresult:[{sourcesignr:'priceentry.price',quotesignr:'billentry.qty'}]}").isEmpty());
    }
}
