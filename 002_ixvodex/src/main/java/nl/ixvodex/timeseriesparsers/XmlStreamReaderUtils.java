package nl.ixvodex.timeseriesparsers;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.TextUtils;

/**
 * Forward searches in an XML stream by local element name.
 */
public final class XmlStreamReaderUtils {

    private XmlStreamReaderUtils() {
    }

    /**
     * Moves forward to the next start tag named elementName. The element the reader is on now is
     * never matched. When there is none the reader is left at the end of the document.
     *
     * @return true when the reader stands on the start tag of elementName
     */
    public static boolean goTo(XMLStreamReader reader, String elementName) throws XMLStreamException {
        return goTo(reader, elementName, null);
    }

    /**
     * Moves forward to the next start tag named elementName, but not past the end tag named
     * endElementName: the search stops there and the reader is left on that end tag.
     *
     * @return true when the reader stands on the start tag of elementName, false when it stands on
     * the end tag of endElementName or at the end of the document
     */
    public static boolean goTo(XMLStreamReader reader, String elementName, String endElementName) throws XMLStreamException {
        while (true) {
            if (!reader.hasNext())
                return false;
            if (endElementName != null && reader.isEndElement() && TextUtils.equals(reader.getLocalName(), endElementName))
                return false;
            reader.next();
            if (reader.isStartElement() && TextUtils.equals(reader.getLocalName(), elementName))
                return true;
        }
    }
}
