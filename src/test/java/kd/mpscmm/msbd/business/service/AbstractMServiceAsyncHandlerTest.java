/*
 * Checks that AbstractMServiceAsyncHandler passes changed positions to a background consumer,
 * which calls invokeService once for each batch it drains. Two latches hold the first call open:
 * started shows that the consumer is inside invokeService, and proceed keeps it there. While it
 * waits, a second change is queued. Releasing proceed and waiting for Host's pool lets the
 * consumer take the queued position, and the recorded calls must be two separate lists in order.
 */
package kd.mpscmm.msbd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.PageCache;

/** The background consumer calls the service once per drained batch, with that batch's positions. */
class AbstractMServiceAsyncHandlerTest {

    @Test
    void positionsQueuedWhileTheConsumerRunsAreTheNextCallsPositions() throws InterruptedException {
        Host.reset();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch proceed = new CountDownLatch(1);
        // A synchronized list is used because the consumer thread adds to it while the test thread
        // reads it at the end.
        List<List<String>> calls = Collections.synchronizedList(new ArrayList<>());
        AbstractMServiceAsyncHandler handler = new AbstractMServiceAsyncHandler() {
            @Override
            public String getResultCacheKey() {
                return "QUOTATION";
            }

            @Override
            public String serviceResult2PageCache(Object serviceResult) {
                return null;
            }

            @Override
            public Object invokeService() {
                return null;
            }

            @Override
            public Object invokeService(List<String> positions, Map<String, Object> paramMap) {
                calls.add(positions);
                started.countDown();
                try {
                    // The timed wait keeps a consumer that is never released from blocking the
                    // pool for good, and the interrupt flag is restored if the wait is
                    // interrupted.
                    proceed.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public void dualException(Exception e) {
            }
        };
        PageCache pageCache = new PageCache("page-1");
        handler.propertyChanged(null, pageCache, Collections.singletonList("billentry"), null);
        // Waiting for started ensures the second change arrives while the first call is still
        // running, which is the case under test.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        handler.propertyChanged(null, pageCache, Collections.singletonList("subentry"), null);
        proceed.countDown();
        // The pool must be drained before the assertion, or the second call may not be recorded
        // yet.
        Host.awaitPool();

        assertEquals(Arrays.asList(Collections.singletonList("billentry"), Collections.singletonList("subentry")), calls);
    }
}
