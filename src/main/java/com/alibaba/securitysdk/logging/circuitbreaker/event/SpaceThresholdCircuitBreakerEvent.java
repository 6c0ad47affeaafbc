/*
 * Decides whether disk space is running out by comparing the used share of one disk, read through
 * a DiskspaceMXBean, with a single fraction fixed at construction. The one-argument constructor
 * gets its bean from JmxUtil, and getObject returns whichever bean is in use.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.event;

import com.alibaba.securitysdk.logging.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceMXBean;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceUsage;
import com.alibaba.securitysdk.logging.circuitbreaker.util.JmxUtil;
import com.alibaba.securitysdk.logging.utils.AssertUtil;

/**
 * Compares the used fraction of the working-directory disk against one limit.
 */
public class SpaceThresholdCircuitBreakerEvent implements ThresholdCircuitBreakerEvent<DiskspaceMXBean> {

    private final DiskspaceMXBean diskspaceMXBean;
    private final double threshold;

    public SpaceThresholdCircuitBreakerEvent(double threshold) {
        this(threshold, JmxUtil.createDiskspaceMXBean());
    }

    public SpaceThresholdCircuitBreakerEvent(double threshold, DiskspaceMXBean diskspaceMXBean) {
        this.threshold = threshold;
        this.diskspaceMXBean = AssertUtil.notNull(diskspaceMXBean);
    }

    @Override
    public boolean exceedThreshold() {
        // Asked of the bean at each check rather than kept, so a bean that rereads sizes gives the
        // disk as it is at check time.
        DiskspaceUsage workingDiskspace = diskspaceMXBean.getWorkingDiskspaceUsage();
        // The used share, from this process's view: 30 usable of 100 total gives 0.7.
        double spaceUsageRatio = (double) (workingDiskspace.getTotalSpace() - workingDiskspace.getUsableSpace()) / workingDiskspace.getTotalSpace();
        // A limit at or below 0.0 trips on every call; otherwise only a ratio strictly above it
        // trips, such as 0.7 against 0.6.
        return threshold <= 0.0 || spaceUsageRatio > threshold;
    }

    @Override
    public DiskspaceMXBean getObject() {
        return this.diskspaceMXBean;
    }
}
