package com.fenvetro.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * <p>
 * The {@link ReflectionUtils} class provides utility static methods to work with java reflection API.
 * </p>
 */
public class ReflectionUtils {
    /**
     * Prohibited constructor for preventing instantiation of this class.
     */
    private ReflectionUtils() {}

    /**
     * <p>
     *     This method determines if the given method is a getter method of JavaBeans.
     * </p>
     *
     * @param method {@link java.lang.reflect.Method} to determine whether it belongs to getter method.
     * @return whether the passed method belongs to getter method.
     */
    public static boolean isGetter(Method method) {
        // Any no-arg non-void get* counts, even "get" or getClass(). An is* getter must return
        // primitive boolean, not Boolean.
        Class<?> returnType = method.getReturnType();
        if (method.getParameterTypes().length != 0 || returnType == void.class)
            return false;

        String methodName = method.getName();
        return methodName.startsWith("get") ||
                (methodName.startsWith("is") && returnType == boolean.class);
    }

    /**
     * <p>
     * This method determines if the given method is a setter method of JavaBeans.
     * </p>
     *
     * @param method The {@link java.lang.reflect.Method} to determine whether it belongs to mutator method.
     * @return Whether the passed method belongs to mutator method.
     */
    public static boolean isSetter(Method method) {
        // Needs one parameter and a void return; a bare "set" also qualifies.
        if (method.getParameterTypes().length != 1 || method.getReturnType() != void.class)
            return false;

        return method.getName().startsWith("set");
    }

    /**
     * <p>
     *     Extracts the attribute name from the accessors method name
     *     (methods starting from "get", "set", or "is").
     * </p>
     *
     * @param methodName name of accessor
     * @return attribute name or null if there is none
     */
    public static String getAttributeName(String methodName) {
        // Prefix dropped, case kept: "getFoo" gives "Foo" and "isBar" gives "Bar". A bare "get",
        // "set" or "is" gives null.
        if (methodName.startsWith("get") || methodName.startsWith("set")) {
            return methodName.length() > 3 ? methodName.substring(3, methodName.length()) : null;
        } else if (methodName.startsWith("is") && methodName.length() > 2) {
            return methodName.substring(2, methodName.length());
        }
        return null;
    }

    /**
     * <p>
     * Finds setter for property with required type in specified class.
     * </p>
     *
     * @param clazz     to find setter.
     * @param attribute to find setter.
     * @param valueType to find setter.
     * @return Found setter method or null if it does not exist.
     */
    public static Method findSetter(Class<?> clazz, String attribute, Class<?> valueType) {
        String methodName = "set" + toUpperCaseFirstLetter(attribute);
        try {
            // getMethod sees only public methods, inherited ones included, and needs the exact
            // parameter type.
            return clazz.getMethod(methodName, valueType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * <p>
     * Finds setter for property passed as the {@link java.lang.reflect.Field} in specified class.
     * </p>
     *
     * @param field to find setter.
     * @return Found setter method or null if it does not exist.
     */
    public static Method findSetter(Field field) {
        return findSetter(field.getDeclaringClass(), field.getName(), field.getType());
    }

    /**
     * <p>
     * Finds getter for property with required type in specified class.
     * </p>
     *
     * @param clazz     to find getter.
     * @param attribute to find getter.
     * @param valueType to find getter.
     * @return Found getter method or null if it does not exist.
     */
    public static Method findGetter(Class<?> clazz, String attribute, Class<?> valueType) {
        // Only primitive boolean uses "is"; a Boolean property is looked up as get*.
        String prefix = valueType == boolean.class ? "is" : "get";
        String methodName = prefix + toUpperCaseFirstLetter(attribute);
        try {
            Method method = clazz.getMethod(methodName);
            // The return type must equal valueType exactly; a subtype does not match.
            return valueType.equals(method.getReturnType()) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * <p>
     * Finds getter for property passed as the {@link java.lang.reflect.Field} in specified class.
     * </p>
     *
     * @param field to find getter.
     * @return Found getter method or null if it does not exist.
     */
    public static Method findGetter(Field field) {
        return findGetter(field.getDeclaringClass(), field.getName(), field.getType());
    }

    /**
     * <p>
     * Converts a first letter of provided string to upper case.
     * </p>
     * <p>
     * This should be sufficient for most cases, so we make this for simplification
     * instead of using general conversion mechanism.
     * </p>
     *
     * @param s for converting the first letter to upper case.
     */
    private static String toUpperCaseFirstLetter(String s) {
        // "foo" gives "Foo". null, empty or already capitalized strings come back unchanged.
        if (s == null || s.length() == 0)
            return s;
        if (Character.isUpperCase(s.charAt(0)))
            return s;
        if (s.length() == 1)
            return s.toUpperCase();
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static Class<?> classForPrimitive(String cn) {
        // Calling equals on the literal makes a null name give null, like any unknown name.
        if ("boolean".equals(cn)) {
            return boolean.class;
        } else if ("int".equals(cn)) {
            return int.class;
        } else if ("long".equals(cn)) {
            return long.class;
        } else if ("short".equals(cn)) {
            return short.class;
        } else if ("float".equals(cn)) {
            return float.class;
        } else if ("double".equals(cn)) {
            return double.class;
        } else if ("char".equals(cn)) {
            return char.class;
        } else if ("byte".equals(cn)) {
            return byte.class;
        } else if ("void".equals(cn)) {
            return void.class;
        } else {
            return null;
        }
    }
}
