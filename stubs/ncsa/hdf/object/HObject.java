// Stands in for hdf-java's HObject (org.hdfgroup:hdf-java 2.6.1): an object (group or data set) of an HDF5
// file with its attributes.
package ncsa.hdf.object;

import java.util.List;

public abstract class HObject {
    private final String fullName;
    private final List<Attribute> metadata;

    protected HObject(String fullName, List<Attribute> metadata) {
        this.fullName = fullName;
        this.metadata = metadata;
    }

    /**
     * @return the path of the object in the file, "/" for the root group, e.g. "/dataset1/image"
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * @return the attributes of the object
     */
    public List getMetadata() throws Exception {
        return metadata;
    }
}
