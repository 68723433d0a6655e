package com.fenvetro.tos.qdext;

/**
 * A very simple string buffer. It does not have synchronized methods, does not check for correctness
 * and index range, etc. Cannot do too much; employ for internal purposes only.
 */
final class StringBufferLite {

    /**
     * One buffer per thread, created lazily on that thread's first call to getLocalInstance.
     */
    private static final ThreadLocal<StringBufferLite> INSTANCE =
        new ThreadLocal<StringBufferLite>() {
            protected StringBufferLite initialValue() {
                return new StringBufferLite();
            }
        };

    /**
     * Returns a thread local string buffer for current instance, guarantees it empty if not disposed,
     * but must not be disposed by calling code. Use only for quick temporary usages. Must not be stored.
     */
    public static StringBufferLite getLocalInstance() {
        StringBufferLite sb = INSTANCE.get();
        sb.clear(); // just in case it was not disposed
        return sb;
    }

    /**
     * Capacity is fixed at 64 chars and never grows. An append or insert past 64 chars throws
     * ArrayIndexOutOfBoundsException.
     */
    private char[] value = new char[64];
    private int    count;

    public int length() {
        return count;
    }

    public void clear() {
        count = 0;
    }

    public void append(char ch) {
        value[count++] = ch;
    }

    public void append(String str) {
        int n = str.length();
        for (int i = 0; i < n; i++)
            value[count++] = str.charAt(i);
    }

    /**
     * The offset must lie in 0..count. The tail shifts right by one, so inserting 'x' at 1 turns
     * "abc" into "axbc".
     */
    public void insert(int offset, char ch) {
        System.arraycopy(value, offset, value, offset + 1, count - offset);
        value[offset] = ch;
        count++;
    }

    public void insert(int offset, String str) {
        int n = str.length();
        System.arraycopy(value, offset, value, offset + n, count - offset);
        for (int i = 0; i < n; i++)
            value[offset++] = str.charAt(i);
        count += n;
    }

    /**
     * Swaps from both ends inward, so "abc" becomes "cba". With an odd length the middle char
     * stays put.
     */
    public void reverse() {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            char temp = value[j];
            value[j] = value[i];
            value[i] = temp;
        }
    }

    public String toString() {
        return new String(value, 0, count);
    }
}
