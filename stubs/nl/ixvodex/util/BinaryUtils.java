// Stand-in for the host library's BinaryUtils: numbers from bytes.
package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryUtils {
    private BinaryUtils() {
    }

    /**
     * Copies floats of 4 bytes each from byteLength bytes of src (from srcPos) into dst (from dstPos), at most
     * floatLength of them.
     */
    public static void copy(byte[] src, int srcPos, int byteLength, float[] dst, int dstPos, int floatLength, ByteOrder byteOrder) {
        ByteBuffer buffer = ByteBuffer.wrap(src, srcPos, byteLength).order(byteOrder);
        for (int i = 0, n = Math.min(floatLength, byteLength / 4); i < n; i++) dst[dstPos + i] = buffer.getFloat();
    }
}
