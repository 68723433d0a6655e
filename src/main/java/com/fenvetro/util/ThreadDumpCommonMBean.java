/*
 * Declares the three thread-dump operations for the management interface, with annotations giving
 * their descriptions; ThreadDumpCommon implements them by building text dumps, shown as HTML or
 * printed to standard output.
 */
package com.fenvetro.util;

import com.fenvetro.monitoring.MBeanDescription;
import com.fenvetro.monitoring.MBeanOperation;
import com.fenvetro.monitoring.ParameterInfo;

@MBeanDescription("Provides different ways of making thread dumps.")
public interface ThreadDumpCommonMBean {

    @MBeanOperation(desc = "Make several thread dumps with 1 second time interval between them")
    void multipleThreadDumpsWithSecondGaps(
            @ParameterInfo(name = "count*",desc = "Number of thread dumps that should be made") int count);

    @MBeanOperation(desc = "Make thread dump, show it as HTML page and print to the standard output")
    String oneThreadDumpHtmlAndStdOut();

    @MBeanOperation(desc = "Make thread dump and show it as HTML page")
    String oneThreadDumpHtmlOnly();
}
