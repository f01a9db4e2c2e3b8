// Stand-in for the host library's virtual input folder: other files beside the imported one.
package nl.ixvodex.util.io;

import java.io.IOException;
import java.io.FileNotFoundException;

public interface VirtualInputDir {
    LineReader getReader(String fileName) throws IOException;

    /** A virtual input dir without files. */
    VirtualInputDir NONE = fileName -> {
        throw new FileNotFoundException("No virtual input dir to read " + fileName + " from");
    };
}
