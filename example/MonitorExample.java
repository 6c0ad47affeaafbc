import com.alibaba.securitysdk.logging.circuitbreaker.CircuitBreakerMonitor;
import com.alibaba.securitysdk.logging.circuitbreaker.jmx.DiskspaceUsage;
import com.alibaba.securitysdk.logging.circuitbreaker.util.JmxUtil;

/**
 * A logging caller's part: start the monitor with a short delay and period, ask the breaker a few
 * times whether to back off, and read the working disk through the disk-space MXBean.
 */
public class MonitorExample {

    public static void main(String[] args) throws InterruptedException {
        CircuitBreakerMonitor monitor = CircuitBreakerMonitor.INSTANCE;
        // Delay 0 and period 100 ms give about five checks between each of the 500 ms prints
        // below.
        monitor.setScheduleDelayMs(0);
        monitor.setSchedulePeriodMs(100);
        monitor.start();

        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            System.out.println("breaker open: " + monitor.getCircuitBreaker().isOpen()
                    + ", closed: " + monitor.getCircuitBreaker().isClosed());
        }

        // createDiskspaceMXBean returns null while the disk-space MBean is unregistered, which
        // would throw here.
        DiskspaceUsage working = JmxUtil.createDiskspaceMXBean().getWorkingDiskspaceUsage();
        System.out.println("working disk " + working.getPath() + ": total " + working.getTotalSpace()
                + " bytes, usable " + working.getUsableSpace() + " bytes");
    }
}
