/*
 * Checks that the monitor's timer, once started, feeds the registered breakers one
 * operating-system event, one memory event and one disk-space event per period, in that order. A
 * breaker that records every increment is registered on the composite breaker of the shared
 * INSTANCE. The timer is started with no delay and a 20 ms period. The test then polls the
 * recorded list until two full rounds, six events, have arrived, and compares their classes.
 */
package com.alibaba.securitysdk.logging.circuitbreaker;

import com.alibaba.securitysdk.logging.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.OsThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.SpaceThresholdCircuitBreakerEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CircuitBreakerMonitorTest {

    @Test
    void timerStartedByTryStartFiresOsMemoryAndSpaceEventsInOrderEveryPeriod() throws InterruptedException {
        // Copy-on-write because the timer thread appends while this thread polls the size and
        // copies out the first six entries.
        List<Object> fired = new CopyOnWriteArrayList<>();
        CircuitBreakerMonitor monitor = CircuitBreakerMonitor.INSTANCE;
        // Value class Object makes this breaker take events of every class, and add always returns
        // true for a list, so it always reports closed.
        monitor.getCircuitBreaker().registerCircuitBreaker(new CircuitBreaker<Object>() {
            public boolean isOpen() { return false; }
            public boolean isClosed() { return true; }
            public boolean checkState() { return true; }
            public void close() { }
            public void open() { }
            public boolean checkState(Object monitored) { return true; }
            public boolean incrementAndCheckState(Object increment) { return fired.add(increment); }
            public Class<Object> getValueClass() { return Object.class; }
        });
        monitor.setScheduleDelayMs(0);
        monitor.setSchedulePeriodMs(20);
        try {
            // tryStart calls start(), then waits for a breaker to open
            monitor.tryStart(50);
        } catch (TimeoutException notOpened) {
            // the breakers stayed closed for the wait
        }

        // Waits at most 5 s; if fewer than six events have come by then, subList throws and the
        // test fails.
        long end = System.currentTimeMillis() + 5000;
        while (fired.size() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (Object event : fired.subList(0, 6)) {
            classes.add(event.getClass());
        }
        assertEquals(Arrays.asList(OsThresholdCircuitBreakerEvent.class, MemoryThresholdCircuitBreakerEvent.class,
                SpaceThresholdCircuitBreakerEvent.class, OsThresholdCircuitBreakerEvent.class,
                MemoryThresholdCircuitBreakerEvent.class, SpaceThresholdCircuitBreakerEvent.class), classes);
    }
}
