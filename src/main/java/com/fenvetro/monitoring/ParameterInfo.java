/*
 * Runtime annotation that names and describes one parameter of an MBean operation.
 */
package com.fenvetro.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter of JMX MBean operation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParameterInfo {
    /**
     * Required, since the annotation gives no default for it.
     */
    String name();

    String desc() default "";
}
