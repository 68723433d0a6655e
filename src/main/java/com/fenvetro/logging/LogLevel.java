/*
 * Orders log levels by numeric code, so callers compare codes and a higher level includes every
 * lower one.
 */
package com.fenvetro.logging;

import org.jetbrains.annotations.Nullable;

public enum LogLevel {
    DISABLED(0), WARN(1), INFO(2), TRACE(3);

    private final int logLevel;

    LogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }

    @Nullable
    public static LogLevel find(int logLevel) {
        for (LogLevel level : LogLevel.values()) {
            if (level.logLevel == logLevel) {
                return level;
            }
        }

        return null;
    }

}
