package com.alibaba.securitysdk.logging.circuitbreaker;

/**
 * A breaker that is fed values of its value class and tells whether the caller should back off:
 * open means back off, closed means go on.
 */
public interface CircuitBreaker<T> {

    boolean isOpen();

    boolean isClosed();

    /**
     * @return true if the breaker is closed after its state has been brought up to date
     */
    boolean checkState();

    /**
     * These set the state directly, without the counting that incrementAndCheckState does; a
     * composite passes them on to every breaker it holds.
     */
    void close();

    void open();

    boolean checkState(T monitored);

    /**
     * @return true if the breaker is closed after the increment has been counted
     */
    boolean incrementAndCheckState(T increment);

    /**
     * The class of the values this breaker takes; a composite breaker hands it only those.
     */
    Class<T> getValueClass();
}
