package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import com.alibaba.securitysdk.logging.circuitbreaker.util.JmxUtil;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiskspaceMXBeanTest {

    @Test
    void publishesTheDisksAsOpenDataUntilUnlaunched() throws Exception {
        MBeanLauncher.launch();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = DiskspaceImpl.getName();
        assertTrue(server.isRegistered(name));

        long homeTotal = new File(System.getProperty("user.home")).getTotalSpace();
        CompositeData working = (CompositeData) server.getAttribute(name, "WorkingDiskspaceUsage");
        assertEquals(homeTotal, working.get("totalSpace"));
        CompositeData[] roots = (CompositeData[]) server.getAttribute(name, "RootDiskspaceUsages");
        assertEquals(File.listRoots()[0].getAbsolutePath(), roots[0].get("path"));

        DiskspaceMXBean proxy = JmxUtil.createDiskspaceMXBean();
        assertEquals(homeTotal, proxy.getWorkingDiskspaceUsage().getTotalSpace());
        assertEquals(roots.length, proxy.getRootDiskspaceUsages().size());
        for (DiskspaceUsage usage : proxy.getRootDiskspaceUsages().subList(File.listRoots().length, roots.length)) {
            File mountPoint = new File(usage.getPath());
            assertTrue(mountPoint.isDirectory());
            assertFalse(mountPoint.equals(File.listRoots()[0]));
        }

        try {
            MBeanLauncher.unLaunch();
            assertFalse(server.isRegistered(name));
            assertNull(JmxUtil.createDiskspaceMXBean());
        } finally {
            MBeanLauncher.launch();
        }
    }
}
