package com.fenvetro.util;

/**
 * MBean interface for {@link SimplePerformanceMonitor} (control over stats collected)
 */
public interface SimplePerformanceMonitorMBean {

    boolean isCollectingCpuTimes();

    /**
     * The monitor reads this flag each pass, so a change applies at the next snapshot.
     */
    void setCollectingCpuTimes(boolean isCollectCpuTimes);

    long getTimeToCollectCpuTimes();

    String getCurrentMessage();
}
