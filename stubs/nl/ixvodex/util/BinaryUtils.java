// Stand-in for the host library's helpers for numbers in byte arrays.
package nl.ixvodex.util;

public final class BinaryUtils {
    private BinaryUtils() {
    }

    /**
     * The big-endian long at the offset.
     */
    public static long getLong(byte[] bytes, int offset) {
        long res = 0;
        for (int i = 0; i < 8; i++) res = (res << 8) | (bytes[offset + i] & 0xFF);
        return res;
    }
}
