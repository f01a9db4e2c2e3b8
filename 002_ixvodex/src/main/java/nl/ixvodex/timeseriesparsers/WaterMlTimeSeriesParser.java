package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a WaterML 2.0 document (as WaterMlTimeSeriesSerializer writes it): each om:OM_Observation gives one
 * series, identified by its om:featureOfInterest (the monitoring point's gml:id, gml:identifier or gml:name, or the
 * xlink:title or xlink:href of the feature) and its om:observedProperty (xlink:title or xlink:href, also the last
 * part of the href); its om:result/wml2:MeasurementTimeseries points (wml2:MeasurementTVP) give the times and
 * values, an empty or xsi:nil value is missing.
 * <p>
 * With overruling headers (the headers a request was made for) each series goes to the one overruling header, or,
 * when there are more, to the header whose location id matches the feature (and whose parameter id matches the
 * observed property when several do); a series that matches none is skipped. Without overruling headers the header
 * is made from the document: location, parameter, the om:procedure as qualifier and the wml2:uom as unit.
 * <p>
 * Times are xs:dateTime text (a time without offset is in the handler's default time zone), or follow the
 * "dateFormat" property pattern in the handler's default time zone.
 */
public class WaterMlTimeSeriesParser implements XmlParser<TimeSeriesContentHandler>, PropertiesConsumer {

    private static final Logger log = LogManager.getLogger();

    private static final String WML2 = "http://www.opengis.net/waterml/2.0";
    private static final String GML = "http://www.opengis.net/gml/3.2";
    private static final String XLINK = "http://www.w3.org/1999/xlink";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private String dateFormatPattern = null;
    private TimeSeriesHeader[] overrulingHeaders = null;

    private XMLStreamReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    private FastDateFormat dateFormat = null;

    // what identifies the observation being read
    private final List<String> locationIds = new ArrayList<>();
    private final List<String> parameterIds = new ArrayList<>();
    private String procedure = null;
    private String unit = null;
    private boolean inFeatureOfInterest = false;
    private boolean headerSet = false;
    private boolean skipObservation = false;

    public WaterMlTimeSeriesParser() {
    }

    @Override
    public void setProperties(Properties properties) {
        dateFormatPattern = properties.getString("dateFormat", null);
    }

    public void setOverrulingHeader(TimeSeriesHeader[] overrulingHeaders) {
        this.overrulingHeaders = overrulingHeaders;
    }

    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;
        dateFormat = dateFormatPattern == null ? null : FastDateFormat.getInstance(dateFormatPattern, contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                startElement();
            } else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("featureOfInterest")) {
                inFeatureOfInterest = false;
            }
        }
    }

    private void startElement() throws Exception {
        String name = reader.getLocalName();
        String namespace = reader.getNamespaceURI();
        switch (name) {
            case "OM_Observation":
                locationIds.clear();
                parameterIds.clear();
                procedure = null;
                unit = null;
                headerSet = false;
                skipObservation = false;
                return;
            case "featureOfInterest":
                inFeatureOfInterest = true;
                addXlinkIds(locationIds);
                return;
            case "observedProperty":
                addXlinkIds(parameterIds);
                return;
            case "procedure":
                procedure = firstNonNull(reader.getAttributeValue(XLINK, "title"), lastPart(reader.getAttributeValue(XLINK, "href")));
                return;
            case "uom":
                if (WML2.equals(namespace)) unit = reader.getAttributeValue(null, "uom");
                return;
            case "MeasurementTVP":
                if (!headerSet) setHeader();
                return;
            default:
                break;
        }
        if (inFeatureOfInterest) {
            if (GML.equals(namespace) && (name.equals("identifier") || name.equals("name"))) {
                addId(locationIds, reader.getElementText());
            } else {
                addId(locationIds, reader.getAttributeValue(GML, "id"));
            }
            return;
        }
        if (!WML2.equals(namespace) || skipObservation) return;
        if (name.equals("time")) {
            contentHandler.setTime(parseTime(reader.getElementText().trim()));
        } else if (name.equals("value")) {
            boolean nil = "true".equals(reader.getAttributeValue(XSI, "nil"));
            String text = reader.getElementText();
            contentHandler.setValue(nil ? Float.NaN : parseValue(text));
            contentHandler.applyCurrentFields();
        }
    }

    private void setHeader() {
        headerSet = true;
        TimeSeriesHeader header = findHeader();
        if (header == null) {
            log.warn("WaterML series of location " + locationIds + " and parameter " + parameterIds + " matches none of the requested headers; skipped");
            skipObservation = true;
            return;
        }
        contentHandler.setTimeSeriesHeader(header);
    }

    private TimeSeriesHeader findHeader() {
        if (overrulingHeaders == null || overrulingHeaders.length == 0) {
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(locationIds.isEmpty() ? null : locationIds.get(0),
                    parameterIds.isEmpty() ? null : parameterIds.get(0));
            if (procedure != null) header.setQualifierIds(procedure);
            header.setUnit(unit);
            return header;
        }
        if (overrulingHeaders.length == 1) return overrulingHeaders[0];
        TimeSeriesHeader locationMatch = null;
        for (TimeSeriesHeader header : overrulingHeaders) {
            if (!locationIds.contains(header.getLocationId())) continue;
            if (parameterIds.contains(header.getParameterId())) return header;
            if (locationMatch == null) locationMatch = header;
        }
        return locationMatch;
    }

    private void addXlinkIds(List<String> ids) {
        addId(ids, reader.getAttributeValue(XLINK, "title"));
        String href = reader.getAttributeValue(XLINK, "href");
        addId(ids, href);
        addId(ids, lastPart(href));
    }

    private static void addId(List<String> ids, String id) {
        if (id == null) return;
        id = id.trim();
        if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
    }

    /** The part of an URI after its last '/', '#', '=' or ':'. */
    private static String lastPart(String uri) {
        if (uri == null) return null;
        int index = Math.max(Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('#')), Math.max(uri.lastIndexOf('='), uri.lastIndexOf(':')));
        return uri.substring(index + 1);
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private long parseTime(String text) throws IOException {
        try {
            if (dateFormat != null) return dateFormat.parseToMillis(text);
            TemporalAccessor time = DateTimeFormatter.ISO_DATE_TIME.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
            if (time instanceof OffsetDateTime) return ((OffsetDateTime) time).toInstant().toEpochMilli();
            return ((LocalDateTime) time).atZone(contentHandler.getDefaultTimeZone().toZoneId()).toInstant().toEpochMilli();
        } catch (ParseException | DateTimeParseException e) {
            throw new IOException("Time '" + text + "' is no " + (dateFormat != null ? dateFormatPattern : "xs:dateTime") + " at line " + reader.getLocation().getLineNumber(), e);
        }
    }

    private float parseValue(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return Float.NaN;
        try {
            return Float.parseFloat(trimmed);
        } catch (NumberFormatException e) {
            log.warn("WaterML value '" + trimmed + "' is not a number");
            return Float.NaN;
        }
    }
}
