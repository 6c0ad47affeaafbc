/*
 * Combines registered circuit breakers into one, which counts as open when any member is open and
 * as closed only when all members are. Values are routed by each member's getValueClass, so a
 * breaker sees only instances of its class. Checks stop at the first member that reports false.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.breaker;

import com.alibaba.securitysdk.logging.circuitbreaker.CircuitBreaker;

import java.util.ArrayList;
import java.util.List;

public class CompositeCircuitBreaker implements CircuitBreaker {

    /**
     * Members are evaluated in registration order.
     */
    private final List<CircuitBreaker<?>> circuitBreakers = new ArrayList<>();

    public void registerCircuitBreaker(CircuitBreaker circuitBreaker) {
        circuitBreakers.add(circuitBreaker);
    }

    @Override
    public boolean isOpen() {
        // With no members this returns false, while isClosed returns true.
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            if (circuitBreaker.isOpen()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            if (!circuitBreaker.isClosed()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean checkState() {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            if (!circuitBreaker.checkState()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            circuitBreaker.close();
        }
    }

    @Override
    public void open() {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            circuitBreaker.open();
        }
    }

    @Override
    public boolean checkState(Object monitored) {
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            // A value that matches no member's class yields true.
            if (circuitBreaker.getValueClass().isInstance(monitored) && !circuitBreaker.checkState(monitored)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean incrementAndCheckState(Object increment) {
        // Stops at the first matching member that returns false, so later matching members do not
        // receive this increment.
        for (CircuitBreaker circuitBreaker : circuitBreakers) {
            if (circuitBreaker.getValueClass().isInstance(increment) &&
                    !circuitBreaker.incrementAndCheckState(increment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Class getValueClass() {
        // Object.class lets a nested composite accept any value when routed by class.
        return Object.class;
    }
}
