// Stand-in for the host library's LongArrayUtils.
package nl.ixvodex.util;

import java.util.Arrays;

public final class LongArrayUtils {
    private LongArrayUtils() {
    }

    /** Ascending means each value is greater than or equal to the one before. */
    public static boolean isAscending(long[] array) {
        for (int i = 1; i < array.length; i++) {
            if (array[i] < array[i - 1]) return false;
        }
        return true;
    }

    public static long[] copyOfRange(long[] array, int start, int length) {
        return Arrays.copyOfRange(array, start, start + length);
    }

    public static String[] toStringArray(long[] array) {
        String[] res = new String[array.length];
        for (int i = 0; i < array.length; i++) res[i] = Long.toString(array[i]);
        return res;
    }
}
