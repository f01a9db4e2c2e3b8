/*
 * Streams an XML table of rows for one station and emits three series per row: Vazao, Nivel and
 * Chuva. The constructor builds one header per parameter for the station. parse checks for a
 * DataTable root, parseCollection skips the first child and descends to DocumentElement, and
 * parseMember reads each row's time and then its three values through parseValue. Every method
 * moves the StAX cursor by an exact count of next and nextTag calls and returns on the start tag
 * of the next row or on the end tag of DocumentElement, so the element order inside a row is
 * fixed.
 */
package nl.ixvodex.timeseriesparsers;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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

public class UyAnaXmlParser implements XmlParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    private XMLStreamReader reader = null;
    /**
     * The pattern expects a 'T' between date and time, which parseMember supplies; parse replaces
     * this GMT zone with the handler's default.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private static final String DadosHidrometereologicos = "DadosHidrometereologicos";
    private static final String VAZAO = "Vazao";
    private static final String NIVEL = "Nivel";
    private static final String CHUVA = "Chuva";
    /**
     * Keyed by parameter name, so parseValue looks up the header through the element name it has
     * just verified.
     */
    private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap = new HashMap<>();
    private static final Logger log = LogManager.getLogger();

    UyAnaXmlParser(String locationId) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(VAZAO);
        header.setLocationId(locationId);
        timeSeriesHeaderMap.put(VAZAO, header);

        DefaultTimeSeriesHeader header1 = new DefaultTimeSeriesHeader();
        header1.setParameterId(NIVEL);
        header1.setLocationId(locationId);
        timeSeriesHeaderMap.put(NIVEL, header1);

        DefaultTimeSeriesHeader header2 = new DefaultTimeSeriesHeader();
        // Time series for precipitation
        header2.setParameterId(CHUVA);
        header2.setLocationId(locationId);
        timeSeriesHeaderMap.put(CHUVA, header2);
    }

    @Override
    public void parse(XMLStreamReader reader, String path, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.timeSeriesContentHandler = contentHandler;
        dateFormat.setTimeZone(contentHandler.getDefaultTimeZone());
        parse();
    }

    private void parse() throws Exception {
        reader.require(START_DOCUMENT, null, null);
        reader.nextTag();
        // Any other root element is rejected with UnsupportedOperationException.
        if (isLocalName("DataTable")) parseCollection(); // timeseries
        else {
            throw new UnsupportedOperationException("Parsing of " + reader.getLocalName() + " not supported!");
        }
    }

    private void parseCollection() throws XMLStreamException {
        reader.nextTag(); // first child, skip contents.
        // skipCurrentElement ends on the start tag of the following sibling, which must wrap
        // DocumentElement for the next two steps to land on the first row.
        skipCurrentElement(reader.getLocalName());
        reader.nextTag(); // start DocumentElement.
        reader.nextTag(); // new member or end
        // Children other than rows are skipped whole. The loop stops on DocumentElement's end tag,
        // which is then verified; an empty DocumentElement ends it at once.
        while (isNotEndElement()) {
            if (isLocalName(DadosHidrometereologicos)){
                parseMember();
            } else {
                skipCurrentElement(reader.getLocalName());
            }
        }
        checkCorrectEndElement("DocumentElement");
        reader.nextTag();// End DataTable
        reader.nextTag();// EOF
    }

    private void parseMember() throws XMLStreamException {
        //<DadosHidrometereologicos diffgr:id="DadosHidrometereologicos1" msdata:rowOrder="0">
        reader.nextTag(); // start first child element
        reader.next();    // characters
        reader.next();    // end element
        reader.nextTag();
        reader.next();    // characters
        String dateString = reader.getText();
        // replace space with T so date string is in correct format for dateformatter
        dateString = dateString.trim().replace(" ","T");
        try {
            // The parsed millis become the handler's current time for all three values of this
            // row.
            timeSeriesContentHandler.setTime(dateFormat.parse(dateString).getTime());
        } catch (ParseException e) {
            log.warn("Could not parse time string: {}, skipping current time step.", dateString);
            // An unreadable time drops the whole row. The three value elements are stepped over
            // without being stored; an empty one is already on its end tag after next().
            reader.nextTag();//end time element
            for (int i = 0; i < 3; i++) {
                reader.nextTag();
                reader.next();    // characters
                if (isNotEndElement()) reader.nextTag();//end value
            }
            reader.nextTag();// end DadosHidrometereologicos
            reader.nextTag();//start new member or end DocumentElement
            return;
        }

        reader.nextTag(); // end time element
        parseValue(VAZAO);
        parseValue(NIVEL);
        parseValue(CHUVA);
        reader.nextTag();// end DadosHidrometereologicos
        reader.nextTag();//start new member or end DocumentElement
    }

    private void parseValue(String headerString) throws XMLStreamException {
        reader.nextTag();//Start Vazao/Nivel etc
        // require throws unless the element has this name, so each row must list Vazao, Nivel and
        // Chuva in that order.
        checkCorrectStartElement(headerString);
        reader.next();//characters

        // The header is set before the value so that the rejection checks below apply to this
        // parameter.
        timeSeriesContentHandler.setTimeSeriesHeader(timeSeriesHeaderMap.get(headerString));
        // After next(), an empty element is already on its end tag. It gets NaN, and no extra
        // nextTag is needed to leave it.
        if(isNotEndElement()) {
            timeSeriesContentHandler.setValue(parseFloatValue(reader.getText()));
            // A point is applied only if the handler accepts this header both for all times and
            // for the current time; otherwise the value is dropped without a message.
            if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                timeSeriesContentHandler.applyCurrentFields();
            reader.nextTag();//end value element
        } else {
            timeSeriesContentHandler.setValue(Float.NaN);
            if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                timeSeriesContentHandler.applyCurrentFields();
        }



    }

    private boolean isLocalName(String value) {
        return TextUtils.equals(reader.getLocalName(), value);
    }

    private void checkCorrectStartElement(String name) throws XMLStreamException {
        reader.require(START_ELEMENT, null, name);
    }

    private void checkCorrectEndElement(String name) throws  XMLStreamException {
        reader.require(END_ELEMENT, null, name);
    }

    private void skipCurrentElement(String elementName) throws XMLStreamException {

        // If the reader is not on an element of that name, nothing is consumed. Otherwise the walk
        // stops at the first end tag with that name, and nextTag then moves onto the next tag.
        if (!isLocalName(elementName)) return;

        while (true) {
            if (reader.getEventType() == END_ELEMENT && isLocalName(elementName))
                break;
            reader.next();
        }
        reader.nextTag();
    }

    private boolean isNotEndElement() {
        return reader.getEventType() != END_ELEMENT;
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static float parseFloatValue(String value) {
        // "Trace", in any case, is recorded as 0.01 rather than as missing.
        if ("Trace".equalsIgnoreCase(value.trim())) return 0.01f;
        try {
            // Float.parseFloat ignores surrounding whitespace; any other unparseable text gives
            // NaN after a warning.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            log.warn("Could not parse float value {}", value);
        }
        return Float.NaN;
    }
}
