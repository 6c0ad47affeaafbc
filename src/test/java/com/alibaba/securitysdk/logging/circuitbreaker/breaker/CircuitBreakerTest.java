/*
 * Exercises the event-count breaker and the composite breaker with fixed-answer MXBeans, so each
 * event's threshold outcome is known in advance. Every breaker comes from one builder setting:
 * open after more than two over-threshold events of its own type within a minute, with a closing
 * setting of one event per minute. One test shortens the closing window to show the return to
 * closed. The tests check which events are counted, the builder's argument checks, and how the
 * composite spreads events and state to its members.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.breaker;

import com.alibaba.securitysdk.logging.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.SpaceThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceMXBean;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceUsage;
import org.junit.jupiter.api.Test;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.concurrent.TimeUnit;

import static com.alibaba.securitysdk.logging.circuitbreaker.TestBeans.bean;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CircuitBreakerTest {

    // heap 900 used of 1000
    private static final MemoryMXBean MEMORY = bean(MemoryMXBean.class,
            "getHeapMemoryUsage", new MemoryUsage(0, 900, 1000, 1000),
            "getNonHeapMemoryUsage", new MemoryUsage(0, 0, 1000, 1000));
    /**
     * Heap share is 900/1000 = 0.9, so the 0.5 limits put MEMORY_OVER over its threshold and the
     * 0.95 limits leave MEMORY_UNDER below it.
     */
    private static final MemoryThresholdCircuitBreakerEvent MEMORY_OVER = new MemoryThresholdCircuitBreakerEvent(0.5, 0.5, MEMORY);
    private static final MemoryThresholdCircuitBreakerEvent MEMORY_UNDER = new MemoryThresholdCircuitBreakerEvent(0.95, 0.95, MEMORY);
    /**
     * Usable 10 of 100 bytes means 0.9 of the disk is used, above the 0.5 limit.
     */
    private static final SpaceThresholdCircuitBreakerEvent SPACE_OVER = new SpaceThresholdCircuitBreakerEvent(0.5,
            bean(DiskspaceMXBean.class, "getWorkingDiskspaceUsage", new DiskspaceUsage("/", 100, 10, 10)));

    private static ThresholdEventCountCircuitBreaker.Builder builder(Class<? extends ThresholdCircuitBreakerEvent> type) {
        return ThresholdEventCountCircuitBreaker.builder().setValueType(type)
                .setOpeningEventTimes(2).setOpeningInterval(1).setOpeningUnit(TimeUnit.MINUTES)
                .setClosingEventTimes(1).setClosingInterval(1).setClosingUnit(TimeUnit.MINUTES);
    }

    @Test
    void countsOnlyEventsOfItsTypeOverTheirThreshold() {
        ThresholdEventCountCircuitBreaker breaker = builder(MemoryThresholdCircuitBreakerEvent.class).build();
        // Below-threshold events of its own type and space events of another type never count,
        // however many arrive.
        for (int i = 0; i < 5; i++) {
            assertTrue(breaker.incrementAndCheckState(MEMORY_UNDER));
            assertTrue(breaker.incrementAndCheckState(SPACE_OVER));
        }
        // Counts run 1 and 2 here, which keeps the breaker closed; the third over-threshold event
        // is more than the opening count of two and opens it.
        assertTrue(breaker.incrementAndCheckState(MEMORY_OVER));
        assertTrue(breaker.incrementAndCheckState(MEMORY_OVER));
        assertTrue(breaker.isClosed());
        assertFalse(breaker.incrementAndCheckState(MEMORY_OVER));
        assertTrue(breaker.isOpen());
    }

    @Test
    void closesAfterAQuietClosingInterval() throws InterruptedException {
        ThresholdEventCountCircuitBreaker breaker = builder(MemoryThresholdCircuitBreakerEvent.class)
                .setClosingInterval(50).setClosingUnit(TimeUnit.MILLISECONDS).build();
        // After open(), 100 ms with no events fed is past the 50 ms closing interval, so
        // checkState brings the breaker back to closed.
        breaker.open();
        assertFalse(breaker.checkState());
        Thread.sleep(100);
        assertTrue(breaker.checkState());
        assertTrue(breaker.isClosed());
    }

    @Test
    void buildRefusesAZeroCountAndAMissingUnit() {
        assertThrows(IllegalArgumentException.class, () -> builder(MemoryThresholdCircuitBreakerEvent.class).setOpeningEventTimes(0).build());
        assertThrows(NullPointerException.class, () -> builder(MemoryThresholdCircuitBreakerEvent.class).setClosingUnit(null).build());
    }

    @Test
    void compositeReachesOnlyTheBreakersOfTheEventsClass() {
        ThresholdEventCountCircuitBreaker memoryBreaker = builder(MemoryThresholdCircuitBreakerEvent.class).build();
        ThresholdEventCountCircuitBreaker spaceBreaker = builder(SpaceThresholdCircuitBreakerEvent.class).build();
        CompositeCircuitBreaker composite = new CompositeCircuitBreaker();
        composite.registerCircuitBreaker(memoryBreaker);
        composite.registerCircuitBreaker(spaceBreaker);

        // Three space events open the space breaker as in the first test; the composite forwards
        // none of them to the memory breaker, yet reports open because one member is.
        for (int i = 0; i < 3; i++) {
            composite.incrementAndCheckState(SPACE_OVER);
        }
        assertTrue(spaceBreaker.isOpen());
        assertTrue(memoryBreaker.isClosed());
        assertTrue(composite.isOpen());
        assertFalse(composite.isClosed());

        // close() and open() on the composite reach every member, so after open() the memory
        // breaker, never fed an event, is open too.
        composite.close();
        assertTrue(composite.isClosed());
        composite.open();
        assertTrue(memoryBreaker.isOpen());
        assertTrue(spaceBreaker.isOpen());
    }
}
