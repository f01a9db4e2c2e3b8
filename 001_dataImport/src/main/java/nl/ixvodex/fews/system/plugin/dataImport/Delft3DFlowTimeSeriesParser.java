/*
 * Imports point model results from a directory of NEFIS file pairs, one .dat and one .def with the
 * same base name. For each pair whose .dat name contains trih-, it reads the reference date,
 * station names, output step numbers and step length, then writes one series for each configured
 * header by taking that station's value at every output time. setTimeSeriesHeaders must be called
 * before parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.lib.nefis.NefisStore;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class Delft3DFlowTimeSeriesParser implements DeprecatedTimeSeriesDirParser, TimeSeriesHeadersConsumer {
    private static final Logger log = Logger.getLogger(Delft3DFlowTimeSeriesParser.class);
    private TimeSeriesHeader[] headers;
    /**
     * Only set after a file pair has been fully imported, so it stays null if none is imported.
     */
    private File lastFile = null;
    private FastDateFormat dateFormat;


    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        headers = timeSeriesHeaders;
    }

    public void parse(File dir, TimeSeriesContentHandler contentHandler)
            throws IOException {
        // Only .dat files are listed; each one is paired with the .def file of the same name.
        File[] datFiles = dir.listFiles(FileUtils.getExtFilter("dat"));

        for (int i = 0; i < datFiles.length; i++) {
            if (datFiles[i].getName().contains("trih-")) {
                final File datFile = datFiles[i];
                final File defFile = FileUtils.getFileWithOtherExtension(datFile, "def");
                importPointModelResults(defFile, datFile, contentHandler);
                lastFile = datFile;
            }
        }
    }

    public File getLastParsedFile() {
        return lastFile;
    }

    private void importPointModelResults(File def, File dat, TimeSeriesContentHandler contentHandler)
            throws IOException {
        NefisStore store = new NefisStore(def, dat);
        try {
            NefisStore.Group groupConst = store.getGroup("his-const");
            NefisStore.Group groupSeries = store.getGroup("his-series");
            NefisStore.Group groupInfoSeries = store.getGroup("his-info-series");

            NefisStore.Element elementItdate = groupConst.getElement("ITDATE");
            int[] valuesItdate = elementItdate.getIntegerValues();

            String itdateString = String.valueOf(valuesItdate[0]);
            // The second ITDATE value is the time part, padded to six digits; for example 93000
            // becomes 093000, and zero or less becomes 000000.
            if (valuesItdate[1] > 0) {
                itdateString += String.format("%06d", valuesItdate[1]);
            } else {
                itdateString += "000000";
            }
            // The combined text must match yyyyMMddHHmmss; if it does not, this file pair is
            // skipped but parse goes on with the others.
            dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss", contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);
            Date t0;
            try {
                t0 = dateFormat.parse(itdateString);
            } catch (ParseException e) {
                log.warn("Can not parse date time from the NEFIS file: \"" + itdateString + "\", skipping " + def.getName(), e);
                return;
            }

            NefisStore.Element elementNamst = groupConst.getElement("NAMST");
            String[] stationNames = elementNamst.getStringValues();

            NefisStore.Element elementIthisc = groupInfoSeries.getElement("ITHISC");
            int[] timeSteps = elementIthisc.getIntegerValues();

            NefisStore.Element elementTunit = groupConst.getElement("TUNIT");
            NefisStore.Element elementDt = groupConst.getElement("DT");
            // Step length is TUNIT times DT and is taken as seconds; for example 60 times 0.5
            // gives 30.
            float dt = elementTunit.getRealValues()[0] * elementDt.getRealValues()[0];

            for (TimeSeriesHeader header : headers) {
                if (log.isInfoEnabled()) {
                    log.info("Importing " + header.getLocationId() + ", " + header.getParameterId());
                }

                NefisStore.Element elementVariable = groupSeries.getElement(header.getParameterId());

                int stationIndex = -1;
                int pos= 0;
                // Exact, case-sensitive match; the first station with that name is used.
                for (String stationName : stationNames) {
                    if (stationName.equals(header.getLocationId())) {
                        stationIndex = pos;
                        break;
                    }
                    pos++;
                }

                if (stationIndex < 0) {
                    log.warn("Can not find location \"" + header.getLocationId() + "\" in the model results file, skipping");
                    continue;
                }

                // A new header starts only once the station is found, so skipped headers never
                // produce an empty series.
                contentHandler.setNewTimeSeriesHeader(header);

                // The number of stored output times comes from the dimension size of his-series.
                for (int nTimeStep = 0; nTimeStep < groupSeries.getDimensionSize().intValue(); nTimeStep++) {
                    float[] oneTimeStepValues = elementVariable.getRealValues(nTimeStep);

                    // multiply as long to avoid int overflow for long simulations
                    contentHandler.setTime(t0.getTime() + (long) timeSteps[nTimeStep] * ((int)(dt * 1000)));
                    // A one-value result is used for every station; otherwise the station's
                    // position selects its value.
                    if (oneTimeStepValues.length == 1) {
                        contentHandler.setValue(oneTimeStepValues[0]);
                    } else {
                        contentHandler.setValue(oneTimeStepValues[stationIndex]);
                    }
                    contentHandler.applyCurrentFields();
                }
            }
        } finally {
            // Closed in finally, so the files are released even after an early return or an
            // exception.
            store.close();
        }
    }
}
