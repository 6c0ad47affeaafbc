/*
 * Checks the disk-space MXBean both through the platform MBean server and as a plain object. The
 * first test launches it, reads its attributes as open data and through a JmxUtil proxy, and shows
 * that unlaunching removes it. The second redirects user.home so the working disk is a temp
 * folder, then shows that the getters read live sizes. Both tests put user.home and the
 * registration back as they found them.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import com.alibaba.securitysdk.logging.circuitbreaker.util.JmxUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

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
        // Attributes come back as CompositeData keyed by the constructor property names; the
        // working disk's total matches that of user.home.
        CompositeData working = (CompositeData) server.getAttribute(name, "WorkingDiskspaceUsage");
        assertEquals(homeTotal, working.get("totalSpace"));
        CompositeData[] roots = (CompositeData[]) server.getAttribute(name, "RootDiskspaceUsages");
        assertEquals(File.listRoots()[0].getAbsolutePath(), roots[0].get("path"));

        DiskspaceMXBean proxy = JmxUtil.createDiskspaceMXBean();
        assertEquals(homeTotal, proxy.getWorkingDiskspaceUsage().getTotalSpace());
        assertEquals(roots.length, proxy.getRootDiskspaceUsages().size());
        // Entries after the first File.listRoots().length ones are further mount points, each an
        // existing directory other than the first root.
        for (DiskspaceUsage usage : proxy.getRootDiskspaceUsages().subList(File.listRoots().length, roots.length)) {
            File mountPoint = new File(usage.getPath());
            assertTrue(mountPoint.isDirectory());
            assertFalse(mountPoint.equals(File.listRoots()[0]));
        }

        // Once the bean is unregistered, JmxUtil hands back null instead of a proxy; the finally
        // block relaunches so later code in the same JVM still finds the bean.
        try {
            MBeanLauncher.unLaunch();
            assertFalse(server.isRegistered(name));
            assertNull(JmxUtil.createDiskspaceMXBean());
        } finally {
            MBeanLauncher.launch();
        }
    }

    @Test
    void readsTheDisksAsTheyAreNow(@TempDir File home) throws Exception {
        String userHome = System.getProperty("user.home");
        // user.home is swapped only around initiate, making the temp folder the working disk, and
        // is put back even if initiate throws.
        System.setProperty("user.home", home.getPath());
        DiskspaceImpl diskspace = new DiskspaceImpl();
        try {
            diskspace.initiate();
        } finally {
            System.setProperty("user.home", userHome);
        }
        // 16 MB (16 << 20) is written and synced so the file system's free counts reflect it
        // before the getters are read.
        try (FileOutputStream out = new FileOutputStream(new File(home, "filled"))) {
            out.write(new byte[16 << 20]);
            out.getFD().sync();
        }

        List<DiskspaceUsage> usages = new ArrayList<>(diskspace.getRootDiskspaceUsages());
        usages.add(diskspace.getWorkingDiskspaceUsage());
        for (DiskspaceUsage usage : usages) {
            // far less than the 16 MB written since initiate
            assertTrue(Math.abs(new File(usage.getPath()).getUsableSpace() - usage.getUsableSpace()) < 1 << 20, usage.getPath());
        }
    }
}
