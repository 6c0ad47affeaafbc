/*
 * Defines an event whose monitored value is exposed through getObject.
 */
package com.alibaba.securitysdk.logging.circuitbreaker;

public interface CircuitBreakerEvent<T> {
    T getObject();
}
