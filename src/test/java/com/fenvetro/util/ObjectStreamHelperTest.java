/*
 * Tests the serialization helpers: round trips through bytes and Marshalled, how read failures are
 * wrapped, the compact integer reader, and the serial filter wrapper that can reject an array
 * length read from a stream. The filter set in one test is process-wide, so it is reset after each
 * test.
 */
package com.fenvetro.util;

import com.fenvetro.io.IOUtil;
import com.fenvetro.io.Marshalled;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ObjectStreamHelperTest {

    static class Present implements Serializable {}

    /**
     * A stand-in for the JDK's FilterInfo, which the wrapper reaches by duck typing.
     */
    static class Info {
        /**
         * This is the only value that varies; the tests pass 1000 and 50 against a limit of 100.
         */
        private final long arrayLength;

        Info(long arrayLength) {
            this.arrayLength = arrayLength;
        }

        public Class<?> serialClass() {
            return byte[].class;
        }

        public long arrayLength() {
            return arrayLength;
        }

        public long depth() {
            return 1;
        }

        public long references() {
            return 1;
        }

        public long streamBytes() {
            return 1;
        }
    }

    private static Map<String, Integer> map() {
        Map<String, Integer> map = new HashMap<>();
        map.put("one", 1);
        map.put("two", 2);
        map.put("three", 3);
        return map;
    }

    /**
     * Narrows each int to a byte, so values from 0x80 to 0xFF can be written as plain unsigned
     * numbers.
     */
    private static DataInputStream in(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @AfterEach
    void resetFilter() {
        ObjectInputFilterWrapper.resetSerialInputFilter();
    }

    @Test
    void writeThenReadGivesAnEqualObject() {
        byte[] bytes = ObjectStreamHelper.writeObject(map());
        assertEquals(map(), ObjectStreamHelper.readObject(bytes));
        // The Object overload must treat a byte array as serialized data rather than return the
        // array itself.
        assertEquals(map(), ObjectStreamHelper.readObject((Object) bytes));
        assertNull(ObjectStreamHelper.readObject(ObjectStreamHelper.writeObject(null)));
    }

    @Test
    void readObjectOfMarshalledAndOfPlainObject() throws IOException {
        Map<String, Integer> map = map();
        Object read = ObjectStreamHelper.readObject(new Marshalled(map));
        assertEquals(map, read);
        assertNotSame(map, read);
        // A plain object that is neither bytes nor Marshalled comes back as the same instance.
        assertSame(map, ObjectStreamHelper.readObject((Object) map));
    }

    @Test
    void badBytesAndMissingClassEndInIllegalState() {
        IllegalStateException bad = assertThrows(IllegalStateException.class,
            () -> ObjectStreamHelper.readObject(new byte[] {1, 2, 3}));
        // Three arbitrary bytes are not a valid serialization stream, so the IOException arrives
        // wrapped in IllegalStateException.
        assertInstanceOf(IOException.class, bad.getCause());

        // ISO-8859-1 maps each byte to one char and back unchanged, and $Present and $Missing are
        // the same length, so the edited bytes stay well formed but name a class that does not
        // exist.
        String text = new String(ObjectStreamHelper.writeObject(new Present()), StandardCharsets.ISO_8859_1);
        byte[] missing = text.replace("$Present", "$Missing").getBytes(StandardCharsets.ISO_8859_1);
        IllegalStateException gone = assertThrows(IllegalStateException.class, () -> ObjectStreamHelper.readObject(missing));
        assertInstanceOf(ClassNotFoundException.class, gone.getCause().getCause());
    }

    @Test
    void lengthCheckedAgainstSerialFilter() throws IOException {
        ObjectInputFilterWrapper.setSerialInputFilter(ObjectInputFilterWrapper.createObjectInputFilter("maxarray=100"));
        assertEquals(50, DeserializationSecurityChecker.checkLength(byte[].class, in(50)));
        // These two bytes read as 1000, as compactIntForms shows, which exceeds maxarray=100, so
        // the check throws; with no filter set, the same length passes.
        assertThrows(IOException.class, () -> DeserializationSecurityChecker.checkLength(byte[].class, in(0x83, 0xE8)));
        ObjectInputFilterWrapper.resetSerialInputFilter();
        assertNull(ObjectInputFilterWrapper.getSerialFilter());
        assertEquals(1000, DeserializationSecurityChecker.checkLength(byte[].class, in(0x83, 0xE8)));
    }

    @Test
    void compactIntForms() throws IOException {
        // Each row holds the expected value followed by its encoded bytes, with forms of one to
        // five bytes, negatives and Integer.MIN_VALUE.
        int[][] cases = {
            {0, 0x00}, {63, 0x3F}, {-1, 0x7F}, {-64, 0x40},
            {1000, 0x83, 0xE8}, {-1000, 0xBC, 0x18}, {8191, 0x9F, 0xFF},
            {100_000, 0xC1, 0x86, 0xA0}, {100_000_000, 0xE5, 0xF5, 0xE1, 0x00},
            {Integer.MIN_VALUE, 0xF0, 0x80, 0x00, 0x00, 0x00}};
        for (int[] c : cases) {
            int[] bytes = Arrays.copyOfRange(c, 1, c.length);
            DataInputStream in = in(bytes);
            assertEquals(c[0], IOUtil.readCompactInt(in));
            // available() must be 0, so each decode consumes exactly its own bytes.
            assertEquals(0, in.available());
        }
        assertThrows(IOException.class, () -> IOUtil.readCompactInt(in(0xF8)));
        assertThrows(IOException.class, () -> IOUtil.readCompactInt(in(0xC1, 0x86)));
    }

    @Test
    void filterAnswersRejectedOrUndecided() {
        Object filter = ObjectInputFilterWrapper.createObjectInputFilter("maxarray=100");
        Object rejected = ObjectInputFilterWrapper.serialFilterCheckInput(filter, new Info(1000));
        // An array over maxarray=100 is rejected, while one within it gets no verdict from the
        // filter, so its status is undecided rather than allowed.
        assertTrue(ObjectInputFilterWrapper.isStatusRejected(rejected));
        assertFalse(ObjectInputFilterWrapper.isStatusUndecided(rejected));
        Object undecided = ObjectInputFilterWrapper.serialFilterCheckInput(filter, new Info(50));
        assertTrue(ObjectInputFilterWrapper.isStatusUndecided(undecided));
        assertFalse(ObjectInputFilterWrapper.isStatusRejected(undecided));
    }
}
