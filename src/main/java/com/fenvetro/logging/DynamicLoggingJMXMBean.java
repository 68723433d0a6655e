/*
 * Management interface for one group's level, read as a name and written as a numeric code string.
 */
package com.fenvetro.logging;

import com.fenvetro.monitoring.MBeanAttribute;
import com.fenvetro.monitoring.MBeanOperation;
import com.fenvetro.monitoring.ParameterInfo;

public interface DynamicLoggingJMXMBean {
    @MBeanAttribute
    String getLogLevel();

    /**
     * Impact 1 is MBeanOperationInfo.ACTION, marking the call as one that changes state.
     */
    @MBeanAttribute
    @MBeanOperation(impact = 1)
    void setLogLevel(@ParameterInfo(name = "level", desc = "0 - disabled, 1 - warn, 2 - info, 3 - trace") String level);
}
