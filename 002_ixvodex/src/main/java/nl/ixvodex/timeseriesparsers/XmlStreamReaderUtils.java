package nl.ixvodex.timeseriesparsers;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.TextUtils;

/**
 * Forward-only moves of an XML stream reader.
 */
public final class XmlStreamReaderUtils {
    private XmlStreamReaderUtils() {
    }

    /**
     * Moves forward to the next start tag named elementName. Returns false at the end of the document.
     */
    public static boolean goTo(XMLStreamReader reader, String elementName) throws XMLStreamException {
        return goTo(reader, elementName, null);
    }

    /**
     * Moves forward to the next start tag named elementName, but stops on the end tag named
     * endElementName and then returns false with the reader on that end tag. The element the reader is
     * on now is never matched.
     */
    public static boolean goTo(XMLStreamReader reader, String elementName, String endElementName) throws XMLStreamException {
        while (true) {
            if (reader.isEndElement() && endElementName != null && TextUtils.equals(reader.getLocalName(), endElementName))
                return false;
            if (!reader.hasNext())
                return false;
            reader.next();
            if (reader.isStartElement() && TextUtils.equals(reader.getLocalName(), elementName))
                return true;
        }
    }
}
