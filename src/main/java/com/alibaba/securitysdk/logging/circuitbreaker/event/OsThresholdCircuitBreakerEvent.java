/*
 * Decides whether the host is under load by testing physical memory in use and the per-processor
 * load average against two fractions. It uses the com.sun.management extension of the
 * operating-system MXBean. Both limits are fixed at construction, readings are taken fresh at each
 * exceedThreshold call, and getObject returns the bean they come from.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.event;

import com.alibaba.securitysdk.logging.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.utils.AssertUtil;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

// 只考虑cpu负载和物理内存
public class OsThresholdCircuitBreakerEvent implements ThresholdCircuitBreakerEvent<OperatingSystemMXBean> {

    private OperatingSystemMXBean operatingSystemMXBean;
    private final double cpuThreshold;
    private final double osMemoryThreshold;

    public OsThresholdCircuitBreakerEvent(double cpuThreshold, double osMemoryThreshold) {
        // The com.sun.management interface is requested because only it offers the physical-memory
        // sizes read in exceedThreshold.
        this(cpuThreshold, osMemoryThreshold, ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class));
    }

    public OsThresholdCircuitBreakerEvent(double cpuThreshold, double osMemoryThreshold, OperatingSystemMXBean operatingSystemMXBean) {
        this.cpuThreshold = cpuThreshold;
        this.osMemoryThreshold = osMemoryThreshold;
        this.operatingSystemMXBean = AssertUtil.notNull(operatingSystemMXBean);
    }

    @Override
    public OperatingSystemMXBean getObject() {
        return this.operatingSystemMXBean;
    }

    @Override
    public boolean exceedThreshold() {
        // 物理内存空闲比率
        double memoryRatio = (double) operatingSystemMXBean.getFreePhysicalMemorySize() / operatingSystemMXBean.getTotalPhysicalMemorySize();
        // A cpuThreshold at or below 0.0 always trips. The memory test compares the used fraction:
        // 2 GB free of 8 GB gives 0.75. The load average is taken per processor; where it is not
        // available (-1) it never trips.
        return cpuThreshold <= 0.0 || 1 - memoryRatio > osMemoryThreshold ||
                operatingSystemMXBean.getSystemLoadAverage() / operatingSystemMXBean.getAvailableProcessors() > cpuThreshold;
    }

    /**
     * Manual check that prints free swap space, then builds an event with a 0.8 CPU limit and a
     * 0.9 memory limit and runs one check, discarding the result.
     */
    public static void main(String[] args) {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        System.out.println(operatingSystemMXBean.getFreeSwapSpaceSize());

        OsThresholdCircuitBreakerEvent event = new OsThresholdCircuitBreakerEvent(0.8, 0.9);
        event.exceedThreshold();
    }
}
