/*
 * Runs the inherited WDTF XML parse after setting the location position to
 * LocationPosition.timeSeriesObservationId, and sets it again on every parse call.
 */
package nl.ixvodex.timeseriesparsers;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class WdtfTsoXmlTimeSeriesParser extends WdtfXmlTimeSeriesParser {

    @Override
    public void parse(XMLStreamReader xmlStreamReader, String filename, TimeSeriesContentHandler contentHandler) throws Exception {
        setLocationPosition(LocationPosition.timeSeriesObservationId);
        super.parse(xmlStreamReader, filename, contentHandler);
    }
}
