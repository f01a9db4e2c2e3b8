// Stand-in for the host library's IntArrayList: a growing list of ints.
package nl.ixvodex.util;

import java.util.Arrays;

public class IntArrayList {
    private int[] values = new int[8];
    private int size = 0;

    public void add(int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int get(int index) {
        if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
