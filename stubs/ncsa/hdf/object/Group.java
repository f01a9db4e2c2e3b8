// Stands in for hdf-java's Group (org.hdfgroup:hdf-java 2.6.1): a group of an HDF5 file.
package ncsa.hdf.object;

import java.util.List;

public class Group extends HObject {
    public Group(String fullName, List<Attribute> metadata) {
        super(fullName, metadata);
    }
}
