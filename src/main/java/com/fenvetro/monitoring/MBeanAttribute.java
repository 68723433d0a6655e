package com.fenvetro.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter or a setter method as an attribute of JMX MBean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MBeanAttribute {
    /**
     * Attribute description for a JMX viewer. It is empty unless given.
     */
    String desc() default "";
}
