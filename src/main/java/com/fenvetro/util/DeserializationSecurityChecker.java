package com.fenvetro.util;

import com.fenvetro.io.IOUtil;

import java.io.DataInput;
import java.io.IOException;
import java.io.InvalidClassException;

/**
 * Class for checking jdk.serialFilter
 * restriction during deserialization. For now this class only checks
 * array/data length restriction.
 *
 */
public class DeserializationSecurityChecker {
    // Class of the object being deserialized.
    private final Class<?> clazz;
    // Array or data length being deserialized.
    private final long arrayLength;
    // Number of object references.
    private final long totalObjectRefs;
    // Current depth (relative to graph root).
    private final long depth;
    // Current number of bytes consumed so far.
    private final long streamBytes;

    private DeserializationSecurityChecker(Class<?> clazz, long arrayLength) {
        this(clazz, arrayLength,1,1,1);
    }

    private DeserializationSecurityChecker(Class<?> clazz, long arrayLength,
                                           long totalObjectRefs, long depth,
                                           long streamBytes) {
        this.clazz = clazz;
        this.arrayLength = arrayLength;
        this.totalObjectRefs = totalObjectRefs;
        this.depth = depth;
        this.streamBytes = streamBytes;
    }

    public Class<?> serialClass() {
        return clazz;
    }

    public long arrayLength() {
        return arrayLength;
    }

    public long references() {
        return totalObjectRefs;
    }

    public long depth() {
        return depth;
    }

    public long streamBytes() {
        return streamBytes;
    }

    // Reads the array length embedded in DataInput and checks it against
    // jdk.serialFilter before any further reading, which avoids unnecessary
    // allocations. If the length is greater than the jdk.serialFilter maximum
    // array/data length, an IOException is thrown. Otherwise the read length
    // is returned.
    public static Integer checkLength(Class clazz, DataInput in) throws IOException {
        int length = IOUtil.readCompactInt(in);
        Object serialFilter = ObjectInputFilterWrapper.getSerialFilter();
        // In case SerialFilter was reset, the filter will be null.
        if (serialFilter != null)
            checkStatus(clazz, length);
        return length;
    }

    /**
     * Checks the given length against the jdk.serialFilter maximum
     * array length.
     * @return - status returned by the serial filter
     * @throws IOException in case the filter returns the
     *           rejected status that means that deserialization
     *           is forbidden for appropriate input values.
     */
    public static Object checkStatus(Class clazz, int length) throws IOException {
        Object serialFilter = ObjectInputFilterWrapper.getSerialFilter();
        // Call checkInput of the serial filter through reflection.
        Object status = ObjectInputFilterWrapper.serialFilterCheckInput(serialFilter,
            new DeserializationSecurityChecker(clazz, length));
        if (ObjectInputFilterWrapper.isStatusRejected(status))
                throw new IOException(new InvalidClassException("Deserialization failed: " +
                    "array or data length is greater than jdk.serialFilter maxarray"));
        return status;
    }
}
