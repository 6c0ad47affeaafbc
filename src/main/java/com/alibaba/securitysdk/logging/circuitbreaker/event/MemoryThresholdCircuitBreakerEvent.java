/*
 * Decides whether JVM memory use has passed limits given as fractions, reading fresh heap and
 * non-heap figures from a MemoryMXBean at each exceedThreshold call. The two limits are fixed at
 * construction, the bean is the platform one unless a caller passes its own, and getObject hands
 * that same bean back.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.event;

import com.alibaba.securitysdk.logging.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.utils.AssertUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryThresholdCircuitBreakerEvent implements ThresholdCircuitBreakerEvent<MemoryMXBean> {

    private MemoryMXBean memoryMXBean;
    private final double heapMemoryThreshold;
    private final double nonHeapMemoryThreshold;

    public MemoryThresholdCircuitBreakerEvent(double heapMemoryThreshold, double nonHeapMemoryThreshold) {
        this(heapMemoryThreshold, nonHeapMemoryThreshold, ManagementFactory.getMemoryMXBean());
    }

    public MemoryThresholdCircuitBreakerEvent(double heapMemoryThreshold, double nonHeapMemoryThreshold, MemoryMXBean memoryMXBean) {
        this.heapMemoryThreshold = heapMemoryThreshold;
        this.nonHeapMemoryThreshold = nonHeapMemoryThreshold;
        this.memoryMXBean = AssertUtil.notNull(memoryMXBean);
    }

    @Override
    public boolean exceedThreshold() {
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
        // Used over maximum as a fraction: 600 MB used of a 1000 MB max gives 0.6, so a 0.5 heap
        // limit trips.
        double heapMemoryRatio = (double) heapMemoryUsage.getUsed() / heapMemoryUsage.getMax();
        double nonHeapMemoryRatio = (double) nonHeapMemoryUsage.getUsed()/ nonHeapMemoryUsage.getMax();
        // Both limits at or below 0.0 trip on every call; otherwise the check trips when either
        // ratio is strictly above its own limit.
        return (heapMemoryThreshold <= 0.0 && nonHeapMemoryThreshold <= 0.0) ||
                heapMemoryRatio > heapMemoryThreshold || nonHeapMemoryRatio > nonHeapMemoryThreshold;
    }

    @Override
    public MemoryMXBean getObject() {
        return this.memoryMXBean;
    }
}
