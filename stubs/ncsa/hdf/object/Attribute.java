// Stands in for hdf-java's Attribute (org.hdfgroup:hdf-java 2.6.1): a named value of an HDF5 object; the value
// of a string attribute is a String[], of a numeric one an array of its primitive type.
package ncsa.hdf.object;

public class Attribute {
    private final String name;
    private final Object value;

    public Attribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
