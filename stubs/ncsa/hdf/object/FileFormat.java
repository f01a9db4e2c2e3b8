// Stands in for hdf-java's FileFormat (org.hdfgroup:hdf-java 2.6.1, whose native HDF5 library can't be had): a
// file format by key; only "HDF5" is known, read through netcdf-java's pure Java HDF5 reading (H5File).
package ncsa.hdf.object;

import javax.swing.tree.TreeNode;

import ncsa.hdf.object.h5.H5File;

public abstract class FileFormat {
    public static FileFormat getFileFormat(String key) {
        return "HDF5".equals(key) ? new H5File() : null;
    }

    /**
     * @return a new, not yet opened, instance of this format for the file
     */
    public abstract FileFormat open(String filename, int access) throws Exception;

    /**
     * @return the tree of the file's objects: each node holds its HObject, the root the root group; null
     * before the file is opened
     */
    public abstract TreeNode getRootNode();

    public abstract void close() throws Exception;
}
