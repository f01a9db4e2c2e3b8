// Stand-in for the host library's reusable data input stream that blobs are decoded with.
package nl.ixvodex.util.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class RecyclableDataInputStream extends DataInputStream {
    public RecyclableDataInputStream() {
        super(new ByteArrayInputStream(new byte[0]));
    }
}
