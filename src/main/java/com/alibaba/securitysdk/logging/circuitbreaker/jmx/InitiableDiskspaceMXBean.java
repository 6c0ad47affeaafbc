/*
 * Adds a setup call that must run before the getters give disk data.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.jmx;

interface InitiableDiskspaceMXBean extends DiskspaceMXBean {

    /**
     * 初始化MBeans
     */
    void initiate();
}
