/*
 * Adapts the commons-lang3 EventCountCircuitBreaker to threshold events of one class. The Builder
 * collects opening and closing counts, intervals and units, validates them, and wraps a new lang3
 * breaker. Each matching event whose exceedThreshold is true adds one to the lang3 counter. Every
 * call then returns checkState, which is true while the breaker is closed, and the composite
 * routes events here by getValueClass.
 */
package com.alibaba.securitysdk.logging.circuitbreaker.breaker;

import com.alibaba.securitysdk.logging.circuitbreaker.CircuitBreaker;
import com.alibaba.securitysdk.logging.circuitbreaker.ThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.utils.AssertUtil;
import org.apache.commons.lang3.concurrent.EventCountCircuitBreaker;

import java.util.concurrent.TimeUnit;

public class ThresholdEventCountCircuitBreaker<T extends ThresholdCircuitBreakerEvent> implements CircuitBreaker<T> {

    /**
     * The commons-lang3 breaker that holds the count and the open or closed state; every state
     * method delegates to it.
     */
    private final EventCountCircuitBreaker circuitBreaker;
    /**
     * Events that are not instances of this class are never counted.
     */
    private final Class<T> eventType;

    private ThresholdEventCountCircuitBreaker(EventCountCircuitBreaker circuitBreaker, Class<T> eventType) {
        this.circuitBreaker = circuitBreaker;
        this.eventType = eventType;
    }

    public static class Builder {
        /**
         * Counts and intervals that are never set stay 0, and units stay null, which build
         * rejects.
         */
        private int openingEventTimes;
        private int closingEventTimes;
        private long openingInterval;
        private long closingInterval;
        private TimeUnit openingUnit;
        private TimeUnit closingUnit;
        private Class<? extends ThresholdCircuitBreakerEvent> valueType;

        public Builder setOpeningEventTimes(int openingEventTimes) {
            this.openingEventTimes = openingEventTimes;
            return this;
        }

        public Builder setClosingEventTimes(int closingEventTimes) {
            this.closingEventTimes = closingEventTimes;
            return this;
        }

        public Builder setOpeningInterval(long openingInterval) {
            this.openingInterval = openingInterval;
            return this;
        }

        public Builder setClosingInterval(long closingInterval) {
            this.closingInterval = closingInterval;
            return this;
        }

        public Builder setValueType(Class<? extends ThresholdCircuitBreakerEvent> valueType) {
            this.valueType = valueType;
            return this;
        }

        public Builder setOpeningUnit(TimeUnit openingUnit) {
            this.openingUnit = openingUnit;
            return this;
        }

        public Builder setClosingUnit(TimeUnit closingUnit) {
            this.closingUnit = closingUnit;
            return this;
        }

        public ThresholdEventCountCircuitBreaker build() {
            AssertUtil.checkArgument(openingEventTimes > 0);
            AssertUtil.checkArgument(closingEventTimes > 0);
            AssertUtil.checkArgument(openingInterval > 0);
            AssertUtil.checkArgument(closingInterval > 0);

            // Arguments follow the lang3 order: opening threshold, interval and unit, then closing
            // threshold, interval and unit.
            EventCountCircuitBreaker eventCountCircuitBreaker = new EventCountCircuitBreaker(openingEventTimes, openingInterval, AssertUtil.notNull(openingUnit),
                    closingEventTimes, closingInterval, AssertUtil.notNull(closingUnit));
            return new ThresholdEventCountCircuitBreaker(eventCountCircuitBreaker, valueType);
        }
    }

    @Override
    public boolean isOpen() {
        return circuitBreaker.isOpen();
    }

    @Override
    public boolean isClosed() {
        return circuitBreaker.isClosed();
    }

    @Override
    public boolean checkState() {
        return circuitBreaker.checkState();
    }

    @Override
    public void close() {
        circuitBreaker.close();
    }

    @Override
    public void open() {
        circuitBreaker.open();
    }

    @Override
    public boolean checkState(T monitored) {
        // A matching event is counted, not just inspected, so this call changes state just as
        // incrementAndCheckState does.
        if (eventType.isInstance(monitored)) {
            return incrementAndCheckState(monitored);
        } else {
            return checkState();
        }
    }

    @Override
    public boolean incrementAndCheckState(T increment) {
        // Events under the threshold add nothing, but checkState still runs, which lets lang3
        // close an open breaker once its closing interval passes with too few events.
        if (eventType.isInstance(increment) && increment.exceedThreshold()) {
            // Adds exactly one per exceeding event; the lang3 return value is discarded in favour
            // of the checkState below.
            circuitBreaker.incrementAndCheckState(1);
        }
        // Returns true while the breaker is closed.
        return checkState();
    }

    @Override
    public Class<T> getValueClass() {
        // The composite uses this class to route events to this breaker.
        return eventType;
    }

    public static Builder builder() {
        return new Builder();
    }
}
