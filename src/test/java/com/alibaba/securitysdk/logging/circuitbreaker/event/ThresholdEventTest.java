/*
 * Checks each threshold event's exceedThreshold against fixed-answer beans whose numbers put the
 * value just under or just over the limit. The operating-system bean reports two processors and
 * 1000 bytes of physical memory, the memory bean a max of 1000 for both heap and non-heap, and the
 * disk bean 1000 bytes in total. A last test runs the operating-system event's main and checks
 * what it prints.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.event;

import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceMXBean;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceUsage;
import com.sun.management.OperatingSystemMXBean;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import static com.alibaba.securitysdk.logging.circuitbreaker.TestBeans.bean;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThresholdEventTest {

    private static OperatingSystemMXBean os(double loadAverage, long freeMemory) {
        return bean(OperatingSystemMXBean.class, "getSystemLoadAverage", loadAverage, "getAvailableProcessors", 2,
                "getFreePhysicalMemorySize", freeMemory, "getTotalPhysicalMemorySize", 1000L);
    }

    private static MemoryMXBean memory(long heapUsed, long nonHeapUsed) {
        return bean(MemoryMXBean.class, "getHeapMemoryUsage", new MemoryUsage(0, heapUsed, 1000, 1000),
                "getNonHeapMemoryUsage", new MemoryUsage(0, nonHeapUsed, 1000, 1000));
    }

    private static DiskspaceMXBean space(long usable) {
        return bean(DiskspaceMXBean.class, "getWorkingDiskspaceUsage", new DiskspaceUsage("/", 1000, usable, usable));
    }

    @Test
    void osEventTripsOnLoadPerProcessorOrUsedMemoryShare() {
        // The first limit is for load per processor, the second for used memory share: 1.5/2 =
        // 0.75 < 0.8 with 400/1000 used < 0.5 stays under; a negative load, which the platform
        // bean returns when unavailable, does not trip; 1.7/2 = 0.85 or 600/1000 used trips.
        assertFalse(new OsThresholdCircuitBreakerEvent(0.8, 0.5, os(1.5, 600)).exceedThreshold());
        assertFalse(new OsThresholdCircuitBreakerEvent(0.8, 0.5, os(-1, 600)).exceedThreshold());
        assertTrue(new OsThresholdCircuitBreakerEvent(0.8, 0.5, os(1.7, 600)).exceedThreshold());
        assertTrue(new OsThresholdCircuitBreakerEvent(0.8, 0.5, os(1.5, 400)).exceedThreshold());
    }

    @Test
    void memoryEventTripsOnHeapOrNonHeapShare() {
        // Used/max of 0.7 on both stays under 0.75; 0.8 on either one alone is enough.
        assertFalse(new MemoryThresholdCircuitBreakerEvent(0.75, 0.75, memory(700, 700)).exceedThreshold());
        assertTrue(new MemoryThresholdCircuitBreakerEvent(0.75, 0.75, memory(800, 700)).exceedThreshold());
        assertTrue(new MemoryThresholdCircuitBreakerEvent(0.75, 0.75, memory(700, 800)).exceedThreshold());
    }

    @Test
    void spaceEventTripsOnUsedShare() {
        // The used share is 1 - usable/total: 700 usable gives 0.3, under 0.5, and 300 usable
        // gives 0.7, over it.
        assertFalse(new SpaceThresholdCircuitBreakerEvent(0.5, space(700)).exceedThreshold());
        assertTrue(new SpaceThresholdCircuitBreakerEvent(0.5, space(300)).exceedThreshold());
    }

    @Test
    void eventsRefuseANullBean() {
        assertThrows(NullPointerException.class, () -> new OsThresholdCircuitBreakerEvent(0.8, 0.5, null));
        assertThrows(NullPointerException.class, () -> new MemoryThresholdCircuitBreakerEvent(0.8, 0.5, null));
        assertThrows(NullPointerException.class, () -> new SpaceThresholdCircuitBreakerEvent(0.8, null));
    }

    @Test
    void osProbePrintsFreeSwapBytes() {
        // System.out is swapped for a buffer and restored in finally, so a throwing main cannot
        // leave later output captured; what is printed must be a single non-negative integer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            OsThresholdCircuitBreakerEvent.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().trim().matches("\\d+"), printed.toString());
    }
}
