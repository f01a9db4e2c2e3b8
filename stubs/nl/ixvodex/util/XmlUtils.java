// Stand-in for the host library's XmlUtils.
package nl.ixvodex.util;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;

public final class XmlUtils {
    private static final XMLInputFactory FACTORY = XMLInputFactory.newInstance();

    static {
        FACTORY.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    }

    private XmlUtils() {
    }

    public static AutoCloseableXMLStreamReader createStreamReader(InputStream in, String systemId) throws XMLStreamException {
        synchronized (FACTORY) {
            return new AutoCloseableXMLStreamReader(FACTORY.createXMLStreamReader(systemId, in));
        }
    }

    /**
     * xs:dateTime text of the time in the zone, with the zone's offset: 2020-01-01T06:00:00+01:00, or Z for GMT.
     */
    public static String formatDateTime(long time, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }

    /**
     * A schema read from the source; a schema that can not be read (a warning of the schema factory) throws.
     */
    public static Schema newSchema(Source source) throws SAXException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setErrorHandler(new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return factory.newSchema(source);
    }
}
