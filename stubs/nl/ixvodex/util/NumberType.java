// Stand-in for the host library's NumberType: binary number types and their sizes in bytes.
package nl.ixvodex.util;

public enum NumberType {
    FLOAT(4);

    private final int size;

    NumberType(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
