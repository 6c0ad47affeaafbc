package com.alibaba.securitysdk.logging.circuitbreaker.util;

import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceImpl;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceMXBean;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * utilities for JMX proxies
 * 
 */
public class JmxUtil {

  /**
   * The one platform server shared by the whole JVM, so the proxies see beans registered from
   * anywhere in the process.
   */
  private static final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

  private JmxUtil() {
    // not allowed construction
  }

  /**
   * @param objectName The name used to register this MXBean.
   * @param mxBeanType The interface type of the MXBean to proxy in this client JVM.
   * @return A proxy which behaves like the desired MXBean, or null if no MXBean is registered under the name.
   */
  public static <T> T createMXBean(ObjectName objectName, Class<T> mxBeanType) {
    // The proxy is only built once the name is registered, since JMX.newMXBeanProxy does not check
    // and would fail on its first call. A missing bean is returned as null instead, so callers
    // must handle null.
    if (platformMBeanServer.isRegistered(objectName)) {
      // true - the proxy also implements NotificationEmitter
      return JMX.newMXBeanProxy(platformMBeanServer, objectName, mxBeanType, true);

    } else {
      // probably should be Error or Exception
      return null;
    }
  }


  /**
   * Returns null unless a DiskspaceImpl has been registered under DiskspaceImpl.getName()
   * beforehand.
   */
  public static DiskspaceMXBean createDiskspaceMXBean() {
    return createMXBean(DiskspaceImpl.getName(), DiskspaceMXBean.class);
  }


}
