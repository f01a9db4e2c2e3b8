// Stand-in for the host library's unsynchronized buffered input stream.
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class UnsyncBufferedInputStream extends BufferedInputStream {
    public UnsyncBufferedInputStream(InputStream in) {
        super(in, 65536);
    }
}
