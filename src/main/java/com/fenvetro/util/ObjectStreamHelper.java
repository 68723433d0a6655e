package com.fenvetro.util;

import com.fenvetro.io.IOUtil;
import com.fenvetro.io.Marshalled;

import java.io.IOException;

/**
 * <p>
 * Helper class for use in order not to depend in own classes on JDK classes
 * with "ObjectStream" in its name.
 * </p>
 */
public class ObjectStreamHelper {

    /**
     * Prohibited constructor for preventing instantiation of this class.
     */
    private ObjectStreamHelper() {}

    /**
     * <p>
     * Unmarshalls read object from byte array and returns it.
     * If the passed object is not an instance of {@code byte[]}, returns it as is.
     * </p>
     *
     * @param object the object to read the marshalled representation.
     * @return Unmarshalled object.
     */
    public static Object readObject(Object object) {
        // Only the unwrapped result is tested for byte[].
        object = Marshalled.unwrap(object);
        if (object instanceof byte[])
            object = readObject((byte[]) object);
        return object;
    }

    /**
     * <p>
     * Unmarshalls read object from byte array and returns it.
     * </p>
     *
     * @param bytes byte array to read the marshalled representation of an object.
     * @return Unmarshalled object.
     * @throws java.lang.IllegalStateException if the object was read incorrectly.
     */
    public static Object readObject(byte[] bytes) {
        try {
            return IOUtil.bytesToObject(bytes);
        } catch (IOException e) {
            // IOException is rethrown unchecked with the cause kept, so callers need no throws
            // clause.
            throw new IllegalStateException("readObject", e);
        }
    }

    /**
     * <p>
     * Marshalls object into byte array and returns it.
     * </p>
     *
     * @param v object to get the marshalled representation of it.
     * @return Marshalled object as a byte array.
     * @throws java.lang.IllegalStateException if the object was written incorrectly.
     */
    public static byte[] writeObject(Object v) {
        try {
            return IOUtil.objectToBytes(v);
        } catch (IOException e) {
            throw new IllegalStateException("writeObject", e);
        }
    }
}
