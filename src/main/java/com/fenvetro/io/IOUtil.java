package com.fenvetro.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays, and the compact int form of lengths.
 */
public class IOUtil {

    private IOUtil() {}

    /**
     * Serializes the object; null gives null.
     */
    public static byte[] objectToBytes(Object object) throws IOException {
        if (object == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    /**
     * Deserializes the object; null gives null. A class that can't be found ends in IOException.
     */
    public static Object bytesToObject(byte[] bytes) throws IOException {
        if (bytes == null)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads an int in compact form. The high bits of the first byte tell the length, and the
     * remaining bits, big-endian, hold the value in two's complement, so small negative values
     * are short as well:
     * <pre>
     * 0xxxxxxx                             7 bits, -64..63
     * 10xxxxxx + 1 byte                   14 bits, -8192..8191
     * 110xxxxx + 2 bytes                  21 bits
     * 1110xxxx + 3 bytes                  28 bits
     * 11110000 + 4 bytes                  any int
     * </pre>
     */
    public static int readCompactInt(DataInput in) throws IOException {
        int n = in.readUnsignedByte();
        if (n < 0x80)
            return (n << 25) >> 25;
        if (n < 0xC0)
            return (((n << 8) | in.readUnsignedByte()) << 18) >> 18;
        if (n < 0xE0)
            return (((n << 16) | in.readUnsignedShort()) << 11) >> 11;
        if (n < 0xF0)
            return (((n << 24) | (in.readUnsignedShort() << 8) | in.readUnsignedByte()) << 4) >> 4;
        if (n == 0xF0)
            return in.readInt();
        throw new IOException("Invalid compact int prefix: " + n);
    }
}
