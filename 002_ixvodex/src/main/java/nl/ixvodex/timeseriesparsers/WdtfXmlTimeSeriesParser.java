package nl.ixvodex.timeseriesparsers;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Reads the time series observations of a WDTF (Water Data Transfer Format) document. Each
 * TimeSeriesObservation is one series: the parameter is the last part of the observedProperty
 * link, the unit the defaultUnitsOfMeasure, and each timeValuePair a value (its text; empty is
 * missing) at its time attribute (yyyy-MM-ddTHH:mm:ss followed by the offset, in the default time
 * zone when there is none). Elements are matched by local name.
 */
public class WdtfXmlTimeSeriesParser implements XmlParser<TimeSeriesContentHandler> {

    /**
     * Where the location id of a series is taken from.
     */
    public enum LocationPosition {
        /** the last part of the featureOfInterest link (after the last '/' or '#') */
        featureOfInterest,
        /** the gml:id of the TimeSeriesObservation */
        timeSeriesObservationId
    }

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private LocationPosition locationPosition = LocationPosition.featureOfInterest;

    protected void setLocationPosition(LocationPosition locationPosition) {
        this.locationPosition = locationPosition;
    }

    @Override
    public void parse(XMLStreamReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // null while outside a TimeSeriesObservation
        DefaultTimeSeriesHeader header = null;
        boolean headerSet = false;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("TimeSeriesObservation")) {
                header = null;
                continue;
            }
            if (event != XMLStreamConstants.START_ELEMENT) continue;
            String name = reader.getLocalName();
            if (name.equals("TimeSeriesObservation")) {
                header = new DefaultTimeSeriesHeader();
                headerSet = false;
                if (locationPosition == LocationPosition.timeSeriesObservationId)
                    header.setLocationId(reader.getAttributeValue(null, "id"));
                continue;
            }
            if (header == null) continue;
            switch (name) {
                case "observedProperty":
                    header.setParameterId(getLinkedId(reader));
                    break;
                case "featureOfInterest":
                    if (locationPosition == LocationPosition.featureOfInterest) header.setLocationId(getLinkedId(reader));
                    break;
                case "defaultUnitsOfMeasure":
                    header.setUnit(reader.getElementText().trim());
                    break;
                case "timeValuePair":
                    if (!headerSet) {
                        contentHandler.setTimeSeriesHeader(header);
                        headerSet = true;
                    }
                    if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) break;
                    setTime(contentHandler, reader.getAttributeValue(null, "time"));
                    contentHandler.setValue('.', reader.getElementText());
                    contentHandler.applyCurrentFields();
                    break;
                default:
                    break;
            }
        }
    }

    private static String getLinkedId(XMLStreamReader reader) {
        String href = TextUtils.trimToNull(reader.getAttributeValue(null, "href"));
        if (href == null) return null;
        return href.substring(Math.max(href.lastIndexOf('/'), href.lastIndexOf('#')) + 1);
    }

    private static void setTime(TimeSeriesContentHandler contentHandler, String text) {
        String time = text == null ? null : text.trim();
        if (time == null || time.length() <= 19) {
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), DATE_TIME_PATTERN, time);
            return;
        }
        int offset = TimeZoneUtils.parseRawTimeZoneOffset(time.substring(19));
        contentHandler.setTime(TimeZoneUtils.getTimeZone(offset), DATE_TIME_PATTERN, time.substring(0, 19));
    }
}
