// Stand-in for the host library's byte array helpers.
package nl.ixvodex.util;

public final class ByteArrayUtils {
    public static final byte[] EMPTY_ARRAY = new byte[0];

    private ByteArrayUtils() {
    }
}
