package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

import java.beans.ConstructorProperties;

/**
 * Sizes of one disk, in bytes, as read at one moment. The constructor properties let an MXBean
 * proxy rebuild it from open data.
 */
public class DiskspaceUsage {

    private final String path;
    private final long totalSpace;
    private final long freeSpace;
    /**
     * usableSpace matches File.getUsableSpace for path, the space this JVM may write, which can be
     * below freeSpace.
     */
    private final long usableSpace;

    /**
     * The names must follow the constructor's parameter order and match the getters, or the MXBean
     * proxy cannot rebuild the object.
     */
    @ConstructorProperties({"path", "totalSpace", "freeSpace", "usableSpace"})
    public DiskspaceUsage(String path, long totalSpace, long freeSpace, long usableSpace) {
        this.path = path;
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
        this.usableSpace = usableSpace;
    }

    public String getPath() {
        return path;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getUsableSpace() {
        return usableSpace;
    }
}
