package com.fenvetro.util;

import java.util.concurrent.atomic.AtomicReference;

// Class provides proper req classes according to current java version.
public class ObjectInputFilterProvider {
    private static volatile AtomicReference<Class<?>> objectInputFilter = new AtomicReference<>();
    private static volatile AtomicReference<Class<?>> objectInputFilter_Config = new AtomicReference<>();
    private static volatile AtomicReference<Class<?>> objectInputFilter_FilterInfo = new AtomicReference<>();
    private static volatile AtomicReference<Class<?>> objectInputFilter_Status = new AtomicReference<>();

    public static Class<?> getObjectInputFilterClazz() {
        return initViaDoubleCheck(objectInputFilter, () -> {
            // ObjectInputFilter interface.
            objectInputFilter.set(getClazzAccordingToJavaVersion("ObjectInputFilter"));
        });
    }

    public static Class<?> getObjectInputFilter_FilterInfoClazz() {
        return initViaDoubleCheck(objectInputFilter_FilterInfo, () -> {
            // FilterInfo inner interface/class.
            objectInputFilter_FilterInfo.set(getClazzAccordingToJavaVersion("ObjectInputFilter$FilterInfo"));
        });
    }

    public static Class<?> getObjectInputFilter_ConfigClazz() {
        return initViaDoubleCheck(objectInputFilter_Config, () -> {
            // Config inner class.
            objectInputFilter_Config.set(getClazzAccordingToJavaVersion("ObjectInputFilter$Config"));
        });
    }

    public static Class<?> getObjectInputFilter_StatusClazz() {
        return initViaDoubleCheck(objectInputFilter_Status, () -> {
            // Status inner enum class.
            objectInputFilter_Status.set(getClazzAccordingToJavaVersion("ObjectInputFilter$Status"));
        });
    }

    private static Class<?> initViaDoubleCheck(AtomicReference<Class<?>> clazzReference, Runnable init) {
        // As soon as clazzReference is initialized, we will return its value. There's no need in
        // constant using of synchronized construct that will slow down getter Methods. We are
        // going inside synchronized block only when clazzReference is null. It could become not
        // equal to null in case other thread is in synchronized block and finished execution of
        // block between first and second checking.
        if (clazzReference.get() == null) {
            synchronized (ObjectInputFilterProvider.class) {
                if (clazzReference.get() == null) {
                    init.run();
                }
            }
        }
        return clazzReference.get();
    }

    private static Class<?> getClazzAccordingToJavaVersion(String clazz) {
        try {
            return Class.forName("sun.misc." + clazz);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName("java.io." + clazz);
            } catch (ClassNotFoundException ex) {
                // We should never get this exception
                throw new IllegalStateException(String.format("Cannot get %s class for current java version", clazz));
            }
        }
    }
}
