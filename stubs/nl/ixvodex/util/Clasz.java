// Stand-in for the host library's Clasz: array helpers per component type.
package nl.ixvodex.util;

import java.util.Arrays;

public final class Clasz {
    public static final Bytes bytes = new Bytes();

    private Clasz() {
    }

    public static final class Bytes {
        private Bytes() {
        }

        /** A copy of length elements from offset on. */
        public byte[] copyOfArrayRange(byte[] array, int offset, int length) {
            return Arrays.copyOfRange(array, offset, offset + length);
        }
    }
}
