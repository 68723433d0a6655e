/*
 * Holds a level that is shared by every DynamicLogging created with this group. Each new group
 * registers a DynamicLoggingJMX for itself, so the level can be changed at run time.
 */
package com.fenvetro.logging;

import com.fenvetro.management.Management;

public class LoggingGroup {
    /**
     * The empty name makes this group's object name start with ":" and omit any group prefix.
     */
    public final static LoggingGroup GLOBAL = new LoggingGroup("");

    public static final LoggingGroup CLIENT_FEED = new LoggingGroup("ClientFeed");


    private final String groupName;


    /**
     * Volatile so that a level set from a JMX thread is seen by logging threads; it is read
     * directly by DynamicLogging.
     */
    volatile LogLevel currentLevel = LogLevel.INFO;

    public LoggingGroup(String groupName) {
        this.groupName = groupName;

        Object mbean = new DynamicLoggingJMX(this);
        String simpleName = mbean.getClass().getSimpleName();
        DynamicLogging.GLOBAL_LOG.info("Registering " + groupName + "/" + simpleName);
        // The object name is built as the group name plus ":type=DynamicLoggingJMX".
        Management.registerMBean(mbean, null, groupName + ":type=" + simpleName);
    }


    public void changeLogLevel(LogLevel level) {
        DynamicLogging.GLOBAL_LOG.warn("Going to change log level " + groupName + " from " + currentLevel + " to " + level);
        this.currentLevel = level;
    }

    public LogLevel currentLogLevel() {
        return currentLevel;
    }

}
