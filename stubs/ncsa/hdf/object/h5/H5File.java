// Stands in for hdf-java's H5File (org.hdfgroup:hdf-java 2.6.1, whose native HDF5 library can't be had): an
// HDF5 file, opened read only through netcdf-java's pure Java HDF5 reading (ucar.nc2.iosp.hdf5); its groups
// and variables become the Group and ScalarDS nodes of the object tree.
package ncsa.hdf.object.h5;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.ScalarDS;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class H5File extends FileFormat {
    private final String filename;
    private NetcdfFile file = null;
    private DefaultMutableTreeNode rootNode = null;

    public H5File() {
        this(null);
    }

    public H5File(String filename) {
        this.filename = filename;
    }

    @Override
    public FileFormat open(String filename, int access) {
        // read only, whatever the access
        return new H5File(filename);
    }

    /**
     * Opens the file and reads its object tree.
     *
     * @return an id of the open file
     */
    public int open() throws Exception {
        file = NetcdfFile.open(filename);
        rootNode = createNode(file.getRootGroup());
        return System.identityHashCode(file);
    }

    private static DefaultMutableTreeNode createNode(ucar.nc2.Group group) {
        String path = group.isRoot() ? "/" : '/' + group.getName();
        DefaultMutableTreeNode res = new DefaultMutableTreeNode(new Group(path, toAttributes(group.getAttributes())));
        for (Variable variable : group.getVariables()) {
            res.add(new DefaultMutableTreeNode(new ScalarDS('/' + variable.getName(), toAttributes(variable.getAttributes()), variable), false));
        }
        for (ucar.nc2.Group child : group.getGroups()) res.add(createNode(child));
        return res;
    }

    private static List<Attribute> toAttributes(List<ucar.nc2.Attribute> attributes) {
        List<Attribute> res = new ArrayList<>();
        for (ucar.nc2.Attribute attribute : attributes) {
            Object value;
            if (attribute.isString()) {
                String[] strings = new String[attribute.getLength()];
                for (int i = 0; i < strings.length; i++) strings[i] = attribute.getStringValue(i);
                value = strings;
            } else {
                value = attribute.getValues().copyTo1DJavaArray();
            }
            res.add(new Attribute(attribute.getName(), value));
        }
        return res;
    }

    @Override
    public TreeNode getRootNode() {
        return rootNode;
    }

    @Override
    public void close() throws Exception {
        if (file != null) file.close();
        file = null;
        rootNode = null;
    }
}
