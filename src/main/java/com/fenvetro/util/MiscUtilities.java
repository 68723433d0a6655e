package com.fenvetro.util;

import com.fenvetro.logging.Logging;

/**
 * The <code>MiscUtilities</code> class provides easy way to set default uncaught exception handler.
 * <p>It is generally recommended to set default uncaught exception using this method.
 * Otherwise the exception is either ignored or printed to the console.
 */
public class MiscUtilities {
    private static final Logging log = Logging.getLogging(MiscUtilities.class);

    /**
     * Extra action to perform on uncaught exception.
     */
    public static volatile GenericListener<Throwable> extraAction;

    private MiscUtilities() {}

    /**
     * This method can and SHOULD be called from applications.
     * It properly initializes default uncaught exception handler.
     */
    public static void setDefaultUncaughtExceptionHandler() {
        log.info("Thread.setDefaultUncaughtExceptionHandler()");
        // Replaces any earlier default handler; every call installs a new one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                log.error("uncaughtException in " + t, e);
                // The volatile field is read once, so a concurrent reset to null between the check
                // and the call cannot throw.
                GenericListener<Throwable> extraAction = MiscUtilities.extraAction;
                if (extraAction != null)
                    extraAction.onEvent(e);
            }
        });
    }
}
