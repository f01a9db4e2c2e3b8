/*
 * Static helpers shared by the two HDF5 parsers. openH5File() opens an HDF5 file through the HDF
 * object library's format registry. findObject() searches the opened file's object tree for the
 * first object whose path matches a regular expression. Callers own the returned file and close it
 * themselves.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import ncsa.hdf.object.FileFormat;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;

public class DxTimeSeriesParserUtils {
    private DxTimeSeriesParserUtils() {
    }


    /* Returns the first object, breadth first, whose full path plus "/" matches the given regular expression */
    static HObject findObject(FileFormat file, String path) {
        if (file == null || path == null) {
            return null;
        }

        // Adds the trailing slash so the pattern lines up with the slash appended to each full
        // name.
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        DefaultMutableTreeNode theRoot = (DefaultMutableTreeNode) file.getRootNode();
        if (theRoot == null) {
            return null;
        } else if (path.equals("/")) {
            return (HObject) theRoot.getUserObject();
        }

        Enumeration                   nodeEnumeration = theRoot.breadthFirstEnumeration();
        HObject               theObj = null;
        while (nodeEnumeration.hasMoreElements()) {
            DefaultMutableTreeNode theNode = (DefaultMutableTreeNode) nodeEnumeration.nextElement();
            HObject anObj = (HObject) theNode.getUserObject();
            String fullPath = anObj.getFullName() + "/";
            if (fullPath.matches(path)) {
                theObj = anObj;
                break;
            }
        }
        return theObj;
    }

    static H5File openH5File(File file) throws Exception {
        // open HDF5 file
        FileFormat h5file = FileFormat.getFileFormat("HDF5");
        // Both open calls are needed: the first creates the file object for the path, and the
        // second opens it before findObject reads its tree.
        H5File     h5FileReader = (H5File) h5file.open(file.getAbsolutePath(), 0);
        h5FileReader.open();
        return h5FileReader;
    }
}
