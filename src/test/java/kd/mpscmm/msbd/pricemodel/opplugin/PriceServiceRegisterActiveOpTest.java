/*
 * Tests the enable operation of msbd_priceserviceregister. A successful enable writes a
 * bos_opbizruleset for rule msbd_quoteservice on sm_salorder, with one entry row for each
 * comma-separated control point, in the order given. Enabling fails for a registration that is
 * already enabled, and for a second registration of the same service and bill. This holds whether
 * the first registration is already stored or is enabled in the same batch.
 */
package kd.mpscmm.msbd.pricemodel.opplugin;

import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B12: enabling a price service registration writes the operation business rules of its bill. */
class PriceServiceRegisterActiveOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
    }

    /**
     * loadSingle gives null when no rule set matches, and the refusal test relies on that.
     */
    private static DynamicObject ruleSet() {
        return BusinessDataServiceHelper.loadSingle("bos_opbizruleset",
                new QFilter("opbizrule", "=", "msbd_quoteservice").and("objecttype", "=", "sm_salorder").toArray());
    }

    @Test
    void enableWritesOneRuleRowPerControlPoint() {
        // controlpoint 'save,submit' splits into two rule rows, save first and submit second.
        save("msbd_priceserviceregister", "{id:801,number:'R1',service:'quote',bizentity:'sm_salorder',controlpoint:'save,submit'}");
        OperationResult result = Host.runOperationOnPks("msbd_priceserviceregister", "enable", 801L);
        assertTrue(result.isSuccess());
        DynamicObject ruleSet = ruleSet();
        // The enabled flag of the rule set is read back as the string "1".
        assertEquals("1", ruleSet.getString("enabled"));
        assertEquals(2, ruleSet.getDynamicObjectCollection("entryentity").size());
        assertEquals("save", ruleSet.getDynamicObjectCollection("entryentity").get(0).getString("operationkey"));
        assertEquals("submit", ruleSet.getDynamicObjectCollection("entryentity").get(1).getString("operationkey"));
    }

    @Test
    void anEnabledRegistrationOrASecondOneForTheSameServiceAndBillIsRefused() {
        // 811 is saved with enable true, and 812 has the same service and bill but a different
        // control point.
        save("msbd_priceserviceregister", "{id:811,number:'R1',service:'quote',bizentity:'sm_salorder',controlpoint:'save',enable:true}");
        save("msbd_priceserviceregister", "{id:812,number:'R2',service:'quote',bizentity:'sm_salorder',controlpoint:'audit'}");
        OperationResult again = Host.runOperationOnPks("msbd_priceserviceregister", "enable", 811L);
        assertFalse(again.isSuccess());
        assertEquals("价格服务注册已是可用状态，不能重复启用。", again.getAllErrorOrValidateInfo().get(0).getMessage());
        OperationResult second = Host.runOperationOnPks("msbd_priceserviceregister", "enable", 812L);
        assertFalse(second.isSuccess());
        assertEquals("销售订单已注册可用的同一价格服务，不允许重复启用。", second.getAllErrorOrValidateInfo().get(0).getMessage());
        // Neither refused enable writes a rule set.
        assertNull(ruleSet());
    }

    @Test
    void theSecondRegistrationOfOneBatchForTheSameServiceAndBillIsRefused() {
        save("msbd_priceserviceregister", "{id:821,number:'R1',service:'quote',bizentity:'sm_salorder',controlpoint:'save'}");
        save("msbd_priceserviceregister", "{id:822,number:'R2',service:'quote',bizentity:'sm_salorder',controlpoint:'audit'}");
        // Both registrations are enabled in one batch, and only one error comes back. The rule
        // set's first row is save, the control point of 821.
        OperationResult result = Host.runOperationOnPks("msbd_priceserviceregister", "enable", 821L, 822L);
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertEquals("save", ruleSet().getDynamicObjectCollection("entryentity").get(0).getString("operationkey"));
    }
}
