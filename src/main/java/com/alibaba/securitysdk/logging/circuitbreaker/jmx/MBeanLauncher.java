/*
 * Registers one shared disk-space bean with the platform MBean server and removes it again. launch
 * initiates the bean before registering it, so it already holds disk readings when first queried;
 * unLaunch unregisters it by the same fixed object name.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import com.alibaba.securitysdk.logging.circuitbreaker.exception.MBeanLaunchException;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;

public final class MBeanLauncher {

    private static final AtomicBoolean LAUNCHED = new AtomicBoolean(false);
    private static final InitiableDiskspaceMXBean DISKSPACE_MX_BEAN = new DiskspaceImpl();

    private static final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

    private MBeanLauncher() {
    }

    public static void launch() {
        // Only the caller that flips the flag from false to true does the work; concurrent or
        // repeated calls return at once.
        if (LAUNCHED.compareAndSet(false, true)) {
            try {
                DISKSPACE_MX_BEAN.initiate();
                platformMBeanServer.registerMBean(DISKSPACE_MX_BEAN, DISKSPACE_MX_BEAN.getObjectName());
            } catch (Exception e) {
                throw new MBeanLaunchException("Cannot register MBEans", e);
            }
        }
    }

    public static void unLaunch() {
        // Acts only after a launch has set the flag; otherwise it does nothing.
        if (LAUNCHED.compareAndSet(true, false)) {
            try {
                platformMBeanServer.unregisterMBean(DISKSPACE_MX_BEAN.getObjectName());
            } catch (Exception e) {
                throw new MBeanLaunchException("Cannot register MBEans", e);
            }
        }
    }
}
