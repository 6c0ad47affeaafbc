/*
 * Supplies disk-space readings as a JMX bean. initiate records the user home directory's disk and,
 * once per JVM, collects the file-system roots and any extra Unix mount points from /etc/mtab into
 * a static list. The getters keep only those paths and build new size readings from them on each
 * call, and getName supplies the fixed object name used for registration.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import com.alibaba.securitysdk.logging.circuitbreaker.exception.MBeanLaunchException;
import com.alibaba.securitysdk.logging.utils.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class DiskspaceImpl implements InitiableDiskspaceMXBean {

    private static final String DOMAIN = "com.alibaba.securitysdk";
    private static final String OBJECT_NAME = DOMAIN + ":type=Diskspace";
    /**
     * Shared by all instances; getRootDiskspaceUsages reads the sizes of each path again.
     */
    private static final List<DiskspaceUsage> DISKSPACE_USAGES = new ArrayList<>();
    /**
     * Guards the one-time fill of DISKSPACE_USAGES; volatile so a value set under the lock is seen
     * by later callers.
     */
    private static volatile boolean INITIATED = false;
    /**
     * Held per instance and replaced on every initiate; only its path is used afterwards.
     */
    private DiskspaceUsage workingDiskspaceUsage;

    @Override
    public List<DiskspaceUsage> getRootDiskspaceUsages() {
        List<DiskspaceUsage> diskspaceUsages = new ArrayList<>();
        for (DiskspaceUsage diskspaceUsage : DISKSPACE_USAGES) {
            diskspaceUsages.add(createDiskspaceUsage(new File(diskspaceUsage.getPath())));
        }
        return diskspaceUsages;
    }

    @Override
    public DiskspaceUsage getWorkingDiskspaceUsage() {
        // Null until initiate has run on this instance.
        return workingDiskspaceUsage == null ? null : createDiskspaceUsage(new File(workingDiskspaceUsage.getPath()));
    }

    @Override
    public ObjectName getObjectName() {
        return getName();
    }

    /**
     * Static so the name can be had without an instance; a malformed-name checked exception
     * becomes an unchecked one.
     */
    public static ObjectName getName() {
        try {
            return new ObjectName(OBJECT_NAME);
        } catch (MalformedObjectNameException e) {
            throw new MBeanLaunchException(e);
        }
    }

    @Override
    public void initiate() {
        // Runs outside the lock and on every call, replacing any earlier reading.
        workingDiskspaceUsage = createDiskspaceUsage(new File(OsUtils.getUserHome()));
        synchronized (this) {
            if (!INITIATED) {
                for (File root : File.listRoots()) {
                    DISKSPACE_USAGES.add(createDiskspaceUsage(root));
                }
                if (OsUtils.isUnix()) {
                    File mtabFile = new File("/etc/mtab");
                    if (mtabFile.exists() && mtabFile.canRead()) {
                        processMtabFile(mtabFile);
                    }
                }

                // Set only after the list is filled, so a throw from processMtabFile leaves it
                // false.
                INITIATED = true;
            }
        }
    }

    /**
     * Splits each line on spaces: a line such as "tmpfs /run tmpfs rw 0 0" yields /run. Roots
     * already listed, missing paths and non-directories are skipped; any error, including a line
     * with no second field, becomes an MBeanLaunchException.
     */
    private void processMtabFile(File mtabFile) {
        List<File> files = Arrays.asList(File.listRoots());
        // 每行第二个字段为挂载点
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(mtabFile))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] fields = line.split(" ");
                File mountPoint = new File(fields[1]);
                if (!files.contains(mountPoint) && mountPoint.exists() && mountPoint.isDirectory()) {
                    DISKSPACE_USAGES.add(createDiskspaceUsage(mountPoint));
                }
            }
        } catch (Exception e) {
            throw new MBeanLaunchException(String.format("Cannot read \"%s\"", mtabFile), e);
        }
    }

    private DiskspaceUsage createDiskspaceUsage(File root) {
        // Sizes are read at each call, so the getters give the disk as it is now.
        return new DiskspaceUsage(root.getAbsolutePath(), root.getTotalSpace(), root.getFreeSpace(), root.getUsableSpace());
    }
}
