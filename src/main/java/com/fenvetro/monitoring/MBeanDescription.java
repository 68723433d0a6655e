package com.fenvetro.monitoring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface explicitly as JMX MBean and provides a description
 * for it, which can be seen in JMX viewer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MBeanDescription {
    /**
     * Has no default, so every use of this annotation must supply the description text.
     */
    String value();
}
