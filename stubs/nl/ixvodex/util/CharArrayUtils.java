// Stand-in for the host library's CharArrayUtils: searches in a range (start, length) of a char array.
package nl.ixvodex.util;

public final class CharArrayUtils {
    private CharArrayUtils() {
    }

    /**
     * @return the index in the array of the first c in the range, or -1
     */
    public static int indexOf(char[] array, int start, int length, char c) {
        for (int i = start, end = start + length; i < end; i++) {
            if (array[i] == c) return i;
        }
        return -1;
    }

    /**
     * @return the index in the array of the first char other than c in the range, or -1
     */
    public static int indexOfNot(char[] array, int start, int length, char c) {
        for (int i = start, end = start + length; i < end; i++) {
            if (array[i] != c) return i;
        }
        return -1;
    }
}
