/*
 * Checks the service factory: a registered name and its interface resolve to the same single
 * QuoteServiceImpl instance, and an unknown name throws with the name in the message. It also
 * calls haveUnifyLogData through the dispatch helper, before and after a row is saved in one of
 * the unified logs.
 */
package kd.mpscmm.msbd.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.mservice.price.QuoteServiceImpl;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** The service registry (002 A6) and the unified-log data check reached through it (002 A2). */
class ServiceFactoryTest {

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void aRegisteredNameResolvesToOneInstanceAndAnUnknownNameFails() {
        Object service = ServiceFactory.getService("QuoteService");
        assertTrue(service instanceof QuoteServiceImpl);
        // Identity, not equality: lookups by name and by interface return one shared instance.
        assertTrue(service == ServiceFactory.getService(QuoteService.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        // The message quotes the unknown name and says no implementation was found for it.
        assertEquals("“NoSuchService”对应的服务实现未找到。", e.getMessage());
    }

    @Test
    void unifiedLogHasDataOnceAnyOfItsLogsHoldsARow() {
        assertFalse((Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "UnifyLogService", "haveUnifyLogData"));
        // A single row in pm_vmisettlelog is enough to turn the answer to true.
        PriceData.save("pm_vmisettlelog", "{id:1}");
        assertTrue((Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "UnifyLogService", "haveUnifyLogData"));
    }
}
