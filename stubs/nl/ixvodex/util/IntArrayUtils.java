// Stand-in for the host library's IntArrayUtils.
package nl.ixvodex.util;

public final class IntArrayUtils {
    private IntArrayUtils() {
    }

    public static String[] toStringArray(int[] array) {
        String[] res = new String[array.length];
        for (int i = 0; i < array.length; i++) res[i] = Integer.toString(array[i]);
        return res;
    }

    public static int sum(int[] array) {
        int res = 0;
        for (int value : array) res += value;
        return res;
    }
}
