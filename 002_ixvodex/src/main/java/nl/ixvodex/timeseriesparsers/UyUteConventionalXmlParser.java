/*
 * Reads the response element record by record: each Medidas gives a timestamp, a meter id used as
 * location and a value passed to the content handler. All records share the constructor's
 * parameter id, while headers are made per meter id on first sight and cached. The children of
 * each record are read by position, not checked by name.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UyUteConventionalXmlParser implements XmlParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    private XMLStreamReader reader = null;
    /**
     * parse replaces this zone with the handler's default, so timestamps are read as local to that
     * zone.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);

    private final String parameterId;

    private static final Logger log = LogManager.getLogger();

    UyUteConventionalXmlParser(String parameterId) {
        this.parameterId = parameterId;
        this.timeSeriesHeaderMap = new HashMap<>();
    }

    /**
     * Maps each Macromedidor meter id to its header; empty until records arrive.
     */
    private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap;

    public void parse(XMLStreamReader reader, String name, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        this.reader = reader;
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        dateFormat.setTimeZone(this.timeSeriesContentHandler.getDefaultTimeZone());

        parse();
    }

    private void parse() throws Exception {
        // The first tag must be the response element; the two tags after it are stepped over by
        // position.
        reader.nextTag(); // ObtenerMedidasConfirmadasResponse
        if (TextUtils.equals(reader.getLocalName(), "ObtenerMedidasConfirmadasResponse")) {
            reader.nextTag(); // djc
            reader.nextTag(); // ItemsMedidas
            parseCollection();
        } else {
            throw new UnsupportedOperationException("Parsing of " + reader.getLocalName() + " not supported!");
        }
    }

    private void parseCollection() throws Exception {
        reader.nextTag(); // Start first item
        // Ends on the first tag not named Medidas, which after the last record is the end tag of
        // the list.
        while (reader.getLocalName().equals("Medidas")) {
            parseData();
        }
    }

    private void parseData() throws Exception {
        reader.nextTag(); //Fecha
        reader.next();
        // A timestamp not fitting the pattern throws ParseException, which is not caught here and
        // stops the whole parse.
        timeSeriesContentHandler.setTime(dateFormat.parse(reader.getText()).getTime());
        reader.next(); // endelement
        reader.nextTag(); // Macromedidor
        reader.next(); // value
        String locationId = reader.getText();
        // A header is made the first time a meter id appears, so records for meters A, B, A create
        // two headers and reuse the first.
        if(!timeSeriesHeaderMap.containsKey(locationId)) {
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setParameterId(parameterId);
            header.setLocationId(locationId);
            timeSeriesHeaderMap.put(locationId, header);
        }
        timeSeriesContentHandler.setTimeSeriesHeader(timeSeriesHeaderMap.get(locationId));

        reader.next(); // endelement

        reader.nextTag(); // MWH
        reader.next(); // value

        timeSeriesContentHandler.setValue(parseFloatValue( reader.getText()));
        reader.next(); // endelement
        // Applied only when the handler has rejected the current header neither for all times nor
        // for this time.
        if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
            timeSeriesContentHandler.applyCurrentFields();

        // Empezada is passed over whatever text it holds; the reader then moves on to the next Medidas.
        reader.nextTag(); // Empezada
        reader.getElementText(); // endelement
        reader.nextTag(); // end Medidas
        reader.nextTag(); // next Medidas or end of ItemsMedidas
    }

    private static float parseFloatValue(String text) {
        try {
            // A decimal comma becomes a point, so 12,5 gives 12.5; on failure the debug message
            // shows this cleaned text and NaN is returned.
            text = text.replace(",", ".").trim();
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            log.debug("Could not parse float value %s", text);
            return Float.NaN;
        }
    }
}
