// Stand-in for the host library's AutoCloseableXMLStreamReader: an XMLStreamReader for try-with-resources.
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class AutoCloseableXMLStreamReader extends StreamReaderDelegate implements AutoCloseable {
    public AutoCloseableXMLStreamReader(XMLStreamReader reader) {
        super(reader);
    }
}
