/*
 * Streams a SOAP response whose return element holds item elements, each a FechaHora timestamp
 * followed by P, H and Q values, and passes every value to the content handler as one time step.
 * The public parse stores the reader and handler in fields that the private helpers read. For each
 * item the time is set once, then the header is switched to P, H and Q in turn before each value
 * is applied.
 */
package nl.ixvodex.timeseriesparsers;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UySaltoXmlParser implements XmlParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    private XMLStreamReader reader = null;
    /**
     * Built for GMT, but each parse call replaces the zone with the handler's default, so
     * timestamps are read as local to that zone.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

    private static final String ITEM = "item";
    private static final String P = "P";
    private static final String H = "H";
    private static final String Q = "Q";

    /**
     * One header per parameter, all with the constructor's location id, created once and reused
     * for every item.
     */
    private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap = new HashMap<>();

    private static final Logger log = LogManager.getLogger();

    UySaltoXmlParser(String locationId) {
        DefaultTimeSeriesHeader pHeader = new DefaultTimeSeriesHeader();
        pHeader.setParameterId(P);
        pHeader.setLocationId(locationId);
        timeSeriesHeaderMap.put(P, pHeader);

        DefaultTimeSeriesHeader hHeader = new DefaultTimeSeriesHeader();
        hHeader.setParameterId(H);
        hHeader.setLocationId(locationId);
        timeSeriesHeaderMap.put(H, hHeader);

        DefaultTimeSeriesHeader qHeader = new DefaultTimeSeriesHeader();
        qHeader.setParameterId(Q);
        qHeader.setLocationId(locationId);
        timeSeriesHeaderMap.put(Q, qHeader);
    }

    public void parse(XMLStreamReader reader, String name, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        this.reader = reader;
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        dateFormat.setTimeZone(timeSeriesContentHandler.getDefaultTimeZone());

        parse();
    }

    private void parse() throws Exception {
        // Each nextTag lands on the next start tag; only if the fourth is named return does
        // parsing go on, and anything else ends in UnsupportedOperationException.
        reader.require(XMLStreamConstants.START_DOCUMENT, null, null);
        reader.nextTag(); // Envelope
        reader.nextTag(); // Body
        reader.nextTag(); // GetResultadosXDiaCentralResponse
        reader.nextTag(); // return
        if(isLocalName("return")) {
            parseCollection();
        } else {
            throw new UnsupportedOperationException("Parsing of "  + reader.getLocalName() + " not supported!");
        }
    }

    private void parseCollection() throws XMLStreamException {
        // Lands on the first item's start, or straight on return's end tag when the list is empty,
        // so the loop never runs.
        reader.nextTag(); // Start first item
        while (isNotEndElement()) {
            if (isLocalName(ITEM)) {
                parseMember();
            } else {
                // The name passed is the current element's own, so the check inside passes and the
                // reader moves to that element's end tag and one tag further.
                skipCurrentElement(reader.getLocalName());
            }
        }
        checkCorrectEndElement("return");
    }

    private void parseMember() throws XMLStreamException {
        reader.nextTag(); // start FechaHora
        reader.next(); // value FechaHora
        // A space between date and time is swapped for T so the text fits the parse pattern.
        String dateString = reader.getText().trim().replace(" ", "T");
        try {
            timeSeriesContentHandler.setTime(dateFormat.parse( dateString).getTime());
        } catch (ParseException e) {
            // A bad timestamp drops the whole item: the reader runs to the item's end tag and
            // steps to the next item or return's end, so none of its P, H or Q values are emitted.
            log.warn("Unable to parse date strin %s, skipping this time.", dateString);
            // skip to next item
            while (reader.getEventType() != XMLStreamConstants.END_ELEMENT || !isLocalName(ITEM)) reader.next();
            reader.nextTag();
            return;
        }
        reader.nextTag(); // End FechaHora
        // The three children must come as P, H, Q in that order, or the require in parseValue
        // throws.
        parseValue(P);
        parseValue(H);
        parseValue(Q);
        reader.nextTag(); // End item
        reader.nextTag(); // Start next item
    }

    /**
     * After the start tag, next() yields the text or, for an empty element, the end tag at once;
     * empty elements become NaN. Both paths leave the reader on the element's end tag, where the
     * next nextTag picks up.
     */
    private void parseValue(String elementName) throws XMLStreamException {
        reader.nextTag(); // start element
        checkCorrectStartElement(elementName);
        reader.next(); // value
        timeSeriesContentHandler.setTimeSeriesHeader(timeSeriesHeaderMap.get(elementName));
        if (isNotEndElement()) {
            timeSeriesContentHandler.setValue(parseFloatValue(reader.getText()));
            // The value is applied only when the handler has rejected the current header neither
            // for all times nor for this time.
            if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                timeSeriesContentHandler.applyCurrentFields();
            reader.nextTag(); // endElement
        } else {
            timeSeriesContentHandler.setValue(Float.NaN);
            if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                timeSeriesContentHandler.applyCurrentFields();
        }
    }

    private void checkCorrectStartElement(String localName) throws XMLStreamException {
        reader.require(XMLStreamConstants.START_ELEMENT, null, localName);
    }

    private boolean isLocalName(String localName) {
        return TextUtils.equals(reader.getLocalName(), localName);
    }

    private void checkCorrectEndElement(String localName) throws XMLStreamException {
        reader.require(XMLStreamConstants.END_ELEMENT, null, localName);
    }

    private void skipCurrentElement(String localName) throws XMLStreamException {
        if(!isLocalName(localName)) return;
        while(reader.getEventType() != XMLStreamConstants.END_ELEMENT || !isLocalName(localName)) {
            reader.next();
        }
        reader.nextTag();
    }

    private boolean isNotEndElement() {
        return reader.getEventType() != XMLStreamConstants.END_ELEMENT;
    }

    /**
     * Trace, in any case and with outer spaces, maps to 0.01; otherwise 3.5 gives 3.5 and
     * unreadable text gives NaN with a warning.
     */
    private static float parseFloatValue(String text) {
        if("Trace".equalsIgnoreCase(text.trim())) return 0.01f;
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            log.warn("Could not parse float value %s", text);
            return Float.NaN;
        }
    }
}
