// Stand-in for the host library's XML parser interface.
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamReader;

public interface XmlParser<T> extends Parser<T> {
    void parse(XMLStreamReader reader, String virtualFileName, T contentHandler) throws Exception;
}
