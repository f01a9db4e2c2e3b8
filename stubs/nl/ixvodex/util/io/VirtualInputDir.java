// Stand-in for the host library's virtual input folder: other files beside the imported one.
package nl.ixvodex.util.io;

import java.io.IOException;

public interface VirtualInputDir {
    LineReader getReader(String fileName) throws IOException;
}
