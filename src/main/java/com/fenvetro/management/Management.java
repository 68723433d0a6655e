/*
 * Registers an object as an MBean in the platform MBeanServer, wrapped in a StandardMBean subclass
 * that overrides the hooks for descriptions, impact and parameter names. Each hook finds the
 * matching method of the MBean interface by reflection and reads its annotation from
 * com.fenvetro.monitoring. The StandardMBean default is used when the method or annotation is
 * missing. For descriptions, the default is also used when the annotation's text is empty.
 */
package com.fenvetro.management;

import com.fenvetro.logging.Logging;
import com.fenvetro.monitoring.MBeanAttribute;
import com.fenvetro.monitoring.MBeanDescription;
import com.fenvetro.monitoring.MBeanOperation;
import com.fenvetro.monitoring.ParameterInfo;
import com.fenvetro.util.ReflectionUtils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.StandardMBean;

/**
 * Registers MBeans in the JVM's platform MBeanServer. The annotations of com.fenvetro.monitoring
 * on the MBean interface give the descriptions, parameter names and impacts a JMX viewer shows.
 */
public class Management {
    private static final Logging log = Logging.getLogging(Management.class);

    private Management() {}

    /**
     * A null mbeanInterface is found from the object's class: Foo implements FooMBean. A
     * registration that JMX refuses is logged, not thrown.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerMBean(Object mbean, Class<?> mbeanInterface, String name) {
        // A malformed name, an object that doesn't comply with the interface and a name that is
        // already registered all arrive as JMException subclasses. They are logged, so the caller
        // goes on without the bean.
        try {
            // The raw Class lets an Object and a Class<?> meet the constructor's single type
            // parameter T. Whether mbean really implements the interface is checked at run time
            // inside StandardMBean.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                new AnnotatedMBean(mbean, (Class) mbeanInterface), new ObjectName(name));
        } catch (JMException | RuntimeOperationsException e) {
            log.error("Can't register MBean " + name, e);
        }
    }

    private static class AnnotatedMBean extends StandardMBean {
        <T> AnnotatedMBean(T mbean, Class<T> mbeanInterface) throws JMException {
            super(mbean, mbeanInterface);
        }

        @Override
        protected String getDescription(MBeanInfo info) {
            MBeanDescription description = getMBeanInterface().getAnnotation(MBeanDescription.class);
            return description != null ? description.value() : super.getDescription(info);
        }

        @Override
        protected String getDescription(MBeanAttributeInfo info) {
            // The attribute type arrives as a class name such as "int" or "java.lang.String".
            // Class.forName can't load a primitive name, so that lookup comes first. Other names
            // are loaded from the interface's class loader without initializing the class.
            Class<?> type = ReflectionUtils.classForPrimitive(info.getType());
            try {
                if (type == null)
                    type = Class.forName(info.getType(), false, getMBeanInterface().getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.getDescription(info);
            }
            // The getter is asked before the setter, so a non-empty getter description wins over
            // the setter's.
            for (Method method : new Method[] {
                ReflectionUtils.findGetter(getMBeanInterface(), info.getName(), type),
                ReflectionUtils.findSetter(getMBeanInterface(), info.getName(), type)})
            {
                MBeanAttribute attribute = method == null ? null : method.getAnnotation(MBeanAttribute.class);
                if (attribute != null && !attribute.desc().isEmpty())
                    return attribute.desc();
            }
            return super.getDescription(info);
        }

        @Override
        protected String getDescription(MBeanOperationInfo info) {
            MBeanOperation operation = operationAnnotation(info);
            return operation != null && !operation.desc().isEmpty() ? operation.desc() : super.getDescription(info);
        }

        @Override
        protected int getImpact(MBeanOperationInfo info) {
            MBeanOperation operation = operationAnnotation(info);
            return operation != null ? operation.impact() : super.getImpact(info);
        }

        @Override
        protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
            ParameterInfo parameter = parameterAnnotation(op, sequence);
            return parameter != null ? parameter.name() : super.getParameterName(op, param, sequence);
        }

        @Override
        protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
            ParameterInfo parameter = parameterAnnotation(op, sequence);
            return parameter != null && !parameter.desc().isEmpty() ? parameter.desc() : super.getDescription(op, param, sequence);
        }

        private MBeanOperation operationAnnotation(MBeanOperationInfo info) {
            Method method = findOperation(info);
            return method == null ? null : method.getAnnotation(MBeanOperation.class);
        }

        private ParameterInfo parameterAnnotation(MBeanOperationInfo info, int sequence) {
            Method method = findOperation(info);
            // The sequence is the zero-based parameter position, used to index the found method's
            // parameters.
            return method == null ? null : method.getParameters()[sequence].getAnnotation(ParameterInfo.class);
        }

        /**
         * The interface method with the operation's name and parameter types.
         */
        private Method findOperation(MBeanOperationInfo info) {
            // Both sides use Class.getName forms, for example "[I" for int[], so overloads are
            // told apart by their exact parameter types.
            String[] signature = Arrays.stream(info.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
            for (Method method : getMBeanInterface().getMethods()) {
                if (method.getName().equals(info.getName()) &&
                    Arrays.equals(signature, Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray()))
                {
                    return method;
                }
            }
            return null;
        }
    }
}
