/*
 * Unchecked exception that wraps failures in naming, initiating or registering the disk-space
 * MBean.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.exception;

public class MBeanLaunchException extends RuntimeException {

    public MBeanLaunchException(Throwable e) {
        super(e);
    }

    public MBeanLaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
