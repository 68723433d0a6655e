package com.fenvetro.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Class-wrapper for ObjectInputFilter for proper work with all java versions.
public class ObjectInputFilterWrapper {

    public static Object getSerialFilter() {
        Class<?> objectInputFilter_ConfigClazz = ObjectInputFilterProvider.getObjectInputFilter_ConfigClazz();
        try {
            Method method = objectInputFilter_ConfigClazz.getDeclaredMethod("getSerialFilter");
            return method.invoke(null);
        } catch (Exception e) {
            // method getSerialFilter should exist.
            throw new IllegalStateException(e);
        }
    }

    public static Object createObjectInputFilter(String pattern) {
        try {
            Method method = ObjectInputFilterProvider.getObjectInputFilter_ConfigClazz()
                    // Create a filter from a pattern string.
                .getDeclaredMethod("createFilter", String.class);
            method.setAccessible(true);
            return method.invoke(null, pattern);
        } catch (Exception e) {
            // method createFilter should exist.
            throw new IllegalStateException(e);
        }
    }

    public static void setSerialInputFilter(Object objectInputFilter) {
        try {
            Method method = ObjectInputFilterProvider.getObjectInputFilter_ConfigClazz()
                    .getDeclaredMethod("setSerialFilter",
                        ObjectInputFilterProvider.getObjectInputFilterClazz());
            method.setAccessible(true);
            method.invoke(null, objectInputFilter);
        } catch (Exception e) {
            // method setSerialFilter should exist.
            throw new IllegalStateException(e);
        }
    }

    public static void resetSerialInputFilter() {
        try {
            Field field = ObjectInputFilterProvider.getObjectInputFilter_ConfigClazz()
                .getDeclaredField("serialFilter");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) {
            // field serialFilter should exist.
            throw new IllegalStateException(e);
        }
    }

    public static Object serialFilterCheckInput(Object serialFilter, Object filterInfo) {
        // The provided filter info object may not implement the FilterInfo interface.
        // In that case we duck type the provided implementation to
        // the original FilterInfo interface to safely handle the request.
        Class<?> filterInfoClassFromParameter = filterInfo.getClass();
        Class<?> filterInfoClass = ObjectInputFilterProvider.getObjectInputFilter_FilterInfoClazz();
        Object filterInfoProxy = null;

        // First of all check that we need to do something at all.
        if (!filterInfoClass.isAssignableFrom(filterInfoClassFromParameter)) {
            ClassLoader classLoader = ObjectInputFilterWrapper.class.getClassLoader();
            Class<?>[] interfaces = { filterInfoClass };

            filterInfoProxy = Proxy.newProxyInstance(classLoader, interfaces, (proxy, method, args) -> {
                Method[] methods = filterInfo.getClass().getDeclaredMethods();
                // Check that method predicted for proxy is namely the one we need and call it to get data.
                for (Method filterInfoMethod : methods) {
                    if (filterInfoMethod.getName().equals(method.getName()) &&
                            filterInfoMethod.getParameterCount() == method.getParameterCount()) {
                        return filterInfoMethod.invoke(filterInfo, args);
                    }
                }
                throw new IllegalArgumentException("The provided filter info object " +
                        "is not duck typed to the following class: " + filterInfoClass.getSimpleName());
            });
        } else {
            filterInfoProxy = filterInfo;
        }

        // Call checkInput of the serial filter through reflection.
        Method checkInputMethod =
            getDeclaredMethod(serialFilter.getClass(), "checkInput", filterInfoClass);

        try {
            checkInputMethod.setAccessible(true);
            return checkInputMethod.invoke(serialFilter, filterInfoProxy);
        } catch (Exception e) {
            // method checkInput should be invocable.
            throw new IllegalStateException(e);
        }
    }

    // If provided status for serialFilterCheckInput is instance of enum
    // Status.REJECTED, this function will return true.
    public static boolean isStatusRejected(Object status) {
        return isStatusEqualTo(status, "rejected");
    }

    // If provided status for serialFilterCheckInput is instance of enum
    // Status.UNDECIDED, this function will return true.
    public static boolean isStatusUndecided(Object status) {
        return isStatusEqualTo(status, "undecided");
    }

    private static boolean isStatusEqualTo(Object status, String statusName) {
        Class<?> statusClazz = ObjectInputFilterProvider.getObjectInputFilter_StatusClazz();
        Object [] statusEnumConstants = statusClazz.getEnumConstants();
        for (Object statusConstant : statusEnumConstants) {
            if (statusConstant.toString().equalsIgnoreCase(statusName) && statusConstant == status)
                return true;
        }
        return false;
    }

    private static Method getDeclaredMethod(Class<?> clazz, String methodName,
                                            Class<?>... params) {
        try {
            return clazz.getDeclaredMethod(methodName, params);
        } catch (NoSuchMethodException e) {
            // requested method should exist.
            throw new IllegalStateException(e);
        }
    }
}
