// Stand-in for the host library's helpers for numbers in byte arrays.
package nl.ixvodex.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

    /**
     * Decodes count 4-byte floats from byteLength bytes of src into dst.
     */
    public static void copy(byte[] src, int srcPos, int byteLength, float[] dst, int dstPos, int count, ByteOrder byteOrder) {
        if (byteLength < count * 4) throw new IllegalArgumentException(byteLength + " bytes do not hold " + count + " floats");
        ByteBuffer.wrap(src, srcPos, byteLength).order(byteOrder).asFloatBuffer().get(dst, dstPos, count);
    }

    public static float getFloatLE(byte[] bytes, int pos) {
        return ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static int getIntLE(byte[] bytes, int pos) {
        return ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static float[] toFloatArrayLE(byte[] bytes) {
        float[] res = new float[bytes.length / 4];
        copy(bytes, 0, bytes.length, res, 0, res.length, ByteOrder.LITTLE_ENDIAN);
        return res;
    }
}
