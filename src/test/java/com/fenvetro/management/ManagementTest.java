/*
 * Checks that Management.registerMBean builds MBean metadata from annotations. With no interface
 * given, ThreadDumpCommon's class, operation and parameter descriptions appear. With Counter given
 * as the interface, its attribute description and its operation description and impact appear.
 * Registrations the server refuses are logged rather than thrown.
 */
package com.fenvetro.management;

import com.fenvetro.LogCapture;
import com.fenvetro.monitoring.MBeanAttribute;
import com.fenvetro.monitoring.MBeanOperation;
import com.fenvetro.util.ThreadDumpCommon;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.*;

class ManagementTest {
    /**
     * The tests read back from the platform server what registerMBean registered there.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    /**
     * Management interface passed explicitly in one test; its annotations are the only source of
     * the descriptions and impact checked.
     */
    public interface Counter {
        @MBeanAttribute(desc = "Calls so far")
        int getCount();

        @MBeanOperation(impact = MBeanOperationInfo.ACTION, desc = "Starts again from zero")
        void reset();
    }

    /**
     * The returned values don't matter; only the metadata taken from Counter is checked.
     */
    public static class CounterImpl implements Counter {
        public int getCount() {
            return 0;
        }

        public void reset() {}
    }

    /**
     * Indexes operations by name; Collectors.toMap throws IllegalStateException if two operations
     * share a name.
     */
    private static Map<String, MBeanOperationInfo> operations(MBeanInfo info) {
        return Arrays.stream(info.getOperations()).collect(Collectors.toMap(MBeanOperationInfo::getName, Function.identity()));
    }

    @Test
    void annotationsGiveTheMBeanInfo() throws Exception {
        ObjectName name = new ObjectName("ManagementTest:type=ThreadDumpCommon");
        // A null interface makes the descriptions come from ThreadDumpCommon's own annotations.
        Management.registerMBean(new ThreadDumpCommon(), null, name.toString());
        MBeanInfo info = SERVER.getMBeanInfo(name);
        assertEquals("Provides different ways of making thread dumps.", info.getDescription());
        Map<String, MBeanOperationInfo> operations = operations(info);
        assertEquals("Make thread dump and show it as HTML page", operations.get("oneThreadDumpHtmlOnly").getDescription());
        MBeanParameterInfo count = operations.get("multipleThreadDumpsWithSecondGaps").getSignature()[0];
        // The parameter name is taken as written in the annotation, "count*" included.
        assertEquals("count*", count.getName());
        assertEquals("Number of thread dumps that should be made", count.getDescription());
    }

    @Test
    void givenInterfaceWithAttributeDescriptionAndImpact() throws Exception {
        ObjectName name = new ObjectName("ManagementTest:type=Counter");
        Management.registerMBean(new CounterImpl(), Counter.class, name.toString());
        MBeanInfo info = SERVER.getMBeanInfo(name);
        // Counter exposes a single attribute, so index 0 is Count.
        assertEquals("Calls so far", info.getAttributes()[0].getDescription());
        MBeanOperationInfo reset = operations(info).get("reset");
        assertEquals("Starts again from zero", reset.getDescription());
        assertEquals(MBeanOperationInfo.ACTION, reset.getImpact());
    }

    @Test
    void refusedRegistrationIsLoggedNotThrown() {
        try (LogCapture capture = new LogCapture(Management.class.getName())) {
            Management.registerMBean(new ThreadDumpCommon(), null, "ManagementTest:type=Twice");
            Management.registerMBean(new ThreadDumpCommon(), null, "ManagementTest:type=Twice");
            Management.registerMBean(new Object(), null, "ManagementTest:type=NoInterface");
            // Three of the four calls fail and log one record each: the second use of one name, an
            // object with no management interface, and a pattern name ending in ",*". The first
            // call succeeds and logs nothing.
            Management.registerMBean(new ThreadDumpCommon(), null, "ManagementTest:type=Book,*");
            assertEquals(3, capture.records.size());
        }
    }
}
