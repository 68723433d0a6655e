package com.fenvetro.io;

import java.io.IOException;

/**
 * An object held in its serialized form, which ObjectStreamHelper.readObject turns back into an
 * equal, fresh object.
 */
public class Marshalled {
    private final byte[] bytes;

    public Marshalled(Object object) throws IOException {
        this.bytes = IOUtil.objectToBytes(object);
    }

    /**
     * Returns a Marshalled's bytes, and anything else as it is.
     */
    public static Object unwrap(Object object) {
        return object instanceof Marshalled ? ((Marshalled) object).bytes : object;
    }
}
