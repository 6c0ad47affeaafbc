/*
 * MXBean interface for disk-space readings of all roots and mount points and of the working
 * directory, named through PlatformManagedObject.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import java.lang.management.PlatformManagedObject;
import java.util.List;

import javax.management.MXBean;

@MXBean
public interface DiskspaceMXBean extends PlatformManagedObject {
    /**
     * 返回系统中根目录及挂载点的磁盘信息
     * @return 磁盘信息列表
     */
    List<DiskspaceUsage> getRootDiskspaceUsages();

    /**
     * 获取工作目录所对应的磁盘信息
     * @return 工作目录所对应的磁盘信息
     */
    DiskspaceUsage getWorkingDiskspaceUsage();
}
