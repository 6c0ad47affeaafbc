/*
 * Adds exceedThreshold, which threshold breakers use to decide whether an event counts.
 */
package com.alibaba.securitysdk.logging.circuitbreaker;

public interface ThresholdCircuitBreakerEvent<T> extends CircuitBreakerEvent<T> {

    boolean exceedThreshold();
}
