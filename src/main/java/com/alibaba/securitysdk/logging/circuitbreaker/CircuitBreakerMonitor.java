/*
 * Runs a single process-wide monitor that feeds OS, memory and working-space threshold events into
 * a composite of count-based circuit breakers. Constructing the enum constant launches the MBeans,
 * builds the three events with fixed default ratios and registers one breaker per event class, all
 * with the same opening and closing settings. start schedules a daemon timer at most once, and on
 * every tick the timer hands each event to the composite, which routes it by class to its breaker.
 * Callers read the shared state through getCircuitBreaker. Delay and period only take effect if
 * they are set before start.
 */
package com.alibaba.securitysdk.logging.circuitbreaker;

import com.alibaba.securitysdk.logging.circuitbreaker.breaker.CompositeCircuitBreaker;
import com.alibaba.securitysdk.logging.circuitbreaker.breaker.ThresholdEventCountCircuitBreaker;
import com.alibaba.securitysdk.logging.circuitbreaker.event.MemoryThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.OsThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.event.SpaceThresholdCircuitBreakerEvent;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.MBeanLauncher;
import com.alibaba.securitysdk.logging.utils.AssertUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public enum CircuitBreakerMonitor {
    INSTANCE;

    private static final double DEFAULT_CPU_LOAD_THRESHOLD = 0.7;
    private static final double DEFAULT_OS_MEMORY_RATIO = 0.8;
    private static final double DEFAULT_HEAP_MEMORY_RATIO = 1.0;
    private static final double DEFAULT_NON_HEAP_MEMORY_RATIO = 0.8;
    private static final double DEFAULT_WORKING_SPACE_RATIO = 0.8;

    private static final int DEFAULT_OPENING_TIMES = 8;
    private static final int DEFAULT_CLOSING_TIMES = 3;
    private static final int DEFAULT_INTERVAL_SECONDS = 3;
    private static final long DEFAULT_SCHEDULE_DELAY_MS = 10 * 1000;
    private static final long DEFAULT_SCHEDULE_PERIOD_MS = 3 * 1000;

    // instance field: it is read while the enum constant is being constructed
    private final TimeUnit DEFAULT_INTERVAL_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Boxed so that null means "not set"; start replaces null with the default, which is a 10 000
     * ms delay and a 3 000 ms period.
     */
    private Long scheduleDelayMs;
    private Long schedulePeriodMs;

    private final CompositeCircuitBreaker COMPOSITE_CIRCUIT_BREAKER;
    private OsThresholdCircuitBreakerEvent osThresholdCircuitBreakerEvent;
    private MemoryThresholdCircuitBreakerEvent memoryThresholdCircuitBreakerEvent;
    private SpaceThresholdCircuitBreakerEvent spaceThresholdCircuitBreakerEvent;

    private final AtomicBoolean isStarted = new AtomicBoolean(false);

    CircuitBreakerMonitor() {
        launchJMXBeans();
        // init
        COMPOSITE_CIRCUIT_BREAKER = new CompositeCircuitBreaker();

        // init events
        osThresholdCircuitBreakerEvent = new OsThresholdCircuitBreakerEvent(DEFAULT_CPU_LOAD_THRESHOLD, DEFAULT_OS_MEMORY_RATIO);
        memoryThresholdCircuitBreakerEvent = new MemoryThresholdCircuitBreakerEvent(DEFAULT_HEAP_MEMORY_RATIO, DEFAULT_NON_HEAP_MEMORY_RATIO);
        spaceThresholdCircuitBreakerEvent = new SpaceThresholdCircuitBreakerEvent(DEFAULT_WORKING_SPACE_RATIO);

        // init circuit breakers
        registerThresholdEventCountCircuitBreakers();
    }

    private void launchJMXBeans() {
        MBeanLauncher.launch();
    }

    /**
     * Each breaker opens when 8 threshold-exceeding events arrive within 3 seconds. Under the
     * lang3 EventCountCircuitBreaker rules, it closes again when fewer than 3 arrive within a
     * 3-second interval.
     */
    private void registerThresholdEventCountCircuitBreakers() {
        registerThresholdEventCountCircuitBreaker(OsThresholdCircuitBreakerEvent.class);
        registerThresholdEventCountCircuitBreaker(MemoryThresholdCircuitBreakerEvent.class);
        registerThresholdEventCountCircuitBreaker(SpaceThresholdCircuitBreakerEvent.class);
    }

    private void registerThresholdEventCountCircuitBreaker(Class<? extends ThresholdCircuitBreakerEvent> eventClass) {
        COMPOSITE_CIRCUIT_BREAKER.registerCircuitBreaker(buildThresholdEventCountCircuitBreaker(eventClass));
    }

    private ThresholdEventCountCircuitBreaker buildThresholdEventCountCircuitBreaker(Class<? extends ThresholdCircuitBreakerEvent> eventClass) {
        return ThresholdEventCountCircuitBreaker.builder().setValueType(eventClass)
                .setOpeningEventTimes(DEFAULT_OPENING_TIMES).setOpeningInterval(DEFAULT_INTERVAL_SECONDS).setOpeningUnit(DEFAULT_INTERVAL_TIME_UNIT)
                .setClosingEventTimes(DEFAULT_CLOSING_TIMES).setClosingInterval(DEFAULT_INTERVAL_SECONDS).setClosingUnit(DEFAULT_INTERVAL_TIME_UNIT)
                .build();
    }

    /**
     * The boolean result is dropped; state is read later through the composite's isOpen or
     * checkState.
     */
    private void fireEvent(CircuitBreakerEvent event) {
        COMPOSITE_CIRCUIT_BREAKER.incrementAndCheckState(event);
    }

    private void scheduleEventFiring() {
        // A daemon thread, so the timer never keeps the JVM alive. schedule uses fixed-delay
        // timing, so a slow run pushes the next one back instead of causing catch-up runs.
        new Timer("Circuit-Breaker", true)
                .schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The same three event objects are reused on every tick, and each reaches
                        // only the breaker registered for its class.
                        fireEvent(osThresholdCircuitBreakerEvent);
                        fireEvent(memoryThresholdCircuitBreakerEvent);
                        fireEvent(spaceThresholdCircuitBreakerEvent);
                    }
                }, scheduleDelayMs, schedulePeriodMs);
    }

    public void start() {
        // compareAndSet lets only the first caller schedule the timer; later calls, including the
        // repeated ones from tryStart, return without effect.
        if (isStarted.compareAndSet(false, true)) {
            // Values passed to the setters win; otherwise the defaults are stored here, so the
            // getters return them afterwards.
            scheduleDelayMs = scheduleDelayMs == null ? DEFAULT_SCHEDULE_DELAY_MS : scheduleDelayMs;
            schedulePeriodMs = schedulePeriodMs == null ? DEFAULT_SCHEDULE_PERIOD_MS : schedulePeriodMs;
            scheduleEventFiring();
        }
    }

    public void tryStart() throws TimeoutException {
        // Waits as long as the default schedule delay, 10 000 ms, so with that delay the first
        // tick lands close to the deadline.
        tryStart(DEFAULT_SCHEDULE_DELAY_MS);
    }

    /**
     * Starts the monitor, then waits until a breaker opens; throws TimeoutException once waitMs
     * has passed without that.
     */
    @Deprecated
    public void tryStart(long waitMs) throws TimeoutException {
        AssertUtil.notNull(waitMs);
        long endTime = waitMs + System.currentTimeMillis();
        // The loop polls without sleeping, spinning on isOpen until a breaker opens or the
        // deadline passes; only the first start call does anything.
        do {
            if (System.currentTimeMillis() > endTime) {
                throw new TimeoutException();
            }
            start();
        } while (!COMPOSITE_CIRCUIT_BREAKER.isOpen());
    }

    public CompositeCircuitBreaker getCircuitBreaker() {
        return COMPOSITE_CIRCUIT_BREAKER;
    }

    public long getScheduleDelayMs() {
        return scheduleDelayMs;
    }

    /**
     * Only affects the timer when called before start; the scheduled task keeps the delay it was
     * given.
     */
    public void setScheduleDelayMs(long scheduleDelayMs) {
        this.scheduleDelayMs = scheduleDelayMs;
    }

    public long getSchedulePeriodMs() {
        return schedulePeriodMs;
    }

    /**
     * Only affects the timer when called before start; the running task keeps its original period.
     */
    public void setSchedulePeriodMs(long schedulePeriodMs) {
        this.schedulePeriodMs = schedulePeriodMs;
    }
}
