// Stand-in for the host library's serializer that writes content as XML.
package nl.ixvodex.util.io;

import javax.xml.stream.XMLStreamWriter;

public interface XmlSerializer<T> {
    void serialize(T content, XMLStreamWriter writer, String virtualFileName) throws Exception;
}
