/*
 * Runtime annotation that marks a method as an MBean operation and carries its impact and
 * description.
 */
package com.fenvetro.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import javax.management.MBeanOperationInfo;

/**
 * Marks a method as an JMX MBean operation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanOperation {
    /**
     * Expected to hold one of the MBeanOperationInfo impact constants, with UNKNOWN as the
     * default.
     */
    int impact() default MBeanOperationInfo.UNKNOWN;

    String desc() default "";
}
