package com.alibaba.securitysdk.logging.utils;

import java.io.File;

/**
 * Facts about the operating system the JVM runs on.
 */
public final class OsUtils {

    private OsUtils() {
        // not allowed construction
    }

    /**
     * The user's home directory, from the user.home system property.
     */
    public static String getUserHome() {
        // Read on every call, so changing user.home, as the disk-space test does, takes effect for
        // later callers.
        return System.getProperty("user.home");
    }

    /**
     * True on Unix-like systems, whose file names are separated by '/' and where /etc/mtab lists
     * the mount points.
     */
    public static boolean isUnix() {
        return File.separatorChar == '/';
    }
}
