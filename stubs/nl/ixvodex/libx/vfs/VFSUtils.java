// Stand-in for the host library's commons-vfs helpers.
package nl.ixvodex.libx.vfs;

import org.apache.commons.vfs.FileObject;

public final class VFSUtils {
    private VFSUtils() {
    }

    /**
     * The size of a file inside an archive as stored (compressed); -1 for a plain file, where it is unknown.
     */
    public static long getCompressedSize(FileObject fileObject) {
        return -1L;
    }
}
