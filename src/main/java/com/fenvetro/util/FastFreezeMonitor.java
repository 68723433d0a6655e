package com.fenvetro.util;

/**
 * Wakes at a short interval and reports, through SimplePerformanceMonitor.checkForJvmFreeze, any
 * gap between two wake-ups longer than its threshold.
 */
public class FastFreezeMonitor implements Runnable {
    private static final String NAME = "FastFreezeMonitor";
    private static final long INTERVAL = 100;
    private static final long FREEZE_THRESHOLD = 2_000; // 2 seconds

    private FastFreezeMonitor() {}

    /**
     * Each call starts a new daemon thread.
     */
    public static void start() {
        Thread thread = new Thread(new FastFreezeMonitor(), NAME);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        long previousTime = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return; // exits when interrupted
            }
            long now = System.currentTimeMillis();
            SimplePerformanceMonitor.checkForJvmFreeze(previousTime, now, FREEZE_THRESHOLD);
            previousTime = now;
        }
    }
}
