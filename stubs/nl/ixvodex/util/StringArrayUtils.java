// Stand-in for the host library's StringArrayUtils.
package nl.ixvodex.util;

import java.util.Arrays;

public final class StringArrayUtils {
    private StringArrayUtils() {
    }

    public static boolean equals(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * @return the index of the first element equal to s, or -1
     */
    public static int indexOf(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (TextUtils.equals(array[i], s)) return i;
        }
        return -1;
    }
}
