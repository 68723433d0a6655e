/*
 * Gives JMX a view of one LoggingGroup. Reading returns the level's enum name, such as "INFO", and
 * writing takes the level's numeric code as text, so " 3 " sets TRACE.
 */
package com.fenvetro.logging;

import com.fenvetro.monitoring.ParameterInfo;

public class DynamicLoggingJMX implements DynamicLoggingJMXMBean {
    private final LoggingGroup group;

    public DynamicLoggingJMX(LoggingGroup group) {
        this.group = group;
    }

    @Override
    public String getLogLevel() {
        return group.currentLevel.name();
    }

    @Override
    public void setLogLevel(@ParameterInfo(name = "level", desc = "0 - disabled, 1 - warn, 2 - info, 3 - trace") String level) {
        level = level.trim();
        setLogLevel(Integer.parseInt(level));
    }

    /**
     * Codes outside 0–3 make find return null and are rejected here; non-numeric text has already
     * failed in Integer.parseInt.
     */
    private void setLogLevel(int intLevel) {
        LogLevel level = LogLevel.find(intLevel);
        if (level == null) {
            throw new IllegalArgumentException("Can't find log level by code " + intLevel);
        }
        group.changeLogLevel(level);
    }
}
