/*
 * Imports one HDF5 radar image as a single grid. parse() opens the file and read() locates the
 * first dataset image object and the root what group; the file is closed in a finally block
 * whether or not reading fails. read() reports the grid under parameter id image, requires an
 * overruling geometry from the handler, and takes the time from the date and time attributes of
 * the what group. getValues() decodes the raw bytes into floats and rearranges them from a
 * 128-per-column layout into 360-wide rows.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

import ncsa.hdf.object.Attribute;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.ScalarDS;
import ncsa.hdf.object.h5.H5File;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class DxOfflineTimeSeriesParser implements FileParser<TimeSeriesContentHandler> {
    private final static Logger log = Logger.getLogger(DxOfflineTimeSeriesParser.class);
    public static final String readerType = "DxOffline";
    /**
     * read() works on this field, so it only works after parse() has opened the file.
     */
    private H5File h5FileReader = null;
    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(File file, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        contentHandler = timeSeriesContentHandler;
        try {
            h5FileReader = DxTimeSeriesParserUtils.openH5File(file);
            this.read();
        } finally {
            if (h5FileReader != null) {
                h5FileReader.close();
            }
        }
    }

    public void read() throws Exception {
        // The pattern is a regular expression matched against the whole object path plus a
        // trailing slash.
        HObject hObject = DxTimeSeriesParserUtils.findObject(h5FileReader, "/dataset_.*/image/");
        if (hObject == null) {
            log.error("Reading DxOffline file: no data object \"dataset_*/image\" found");
            throw new Exception("Reading DxOffline file: no data object \"dataset_*/image\" found");
        }

        log.debug("Reading DxOffline file: found data object " + hObject.getFullName());
        ScalarDS parameter = (ScalarDS) hObject;
        Group dateTime = (Group) DxTimeSeriesParserUtils.findObject(h5FileReader, "/what/");
        DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        timeSeriesHeader.setParameterId("image");
        contentHandler.setTimeSeriesHeader(timeSeriesHeader);
        // Nothing is decoded when the handler rejects this header for all times.
        if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            Geometry overrulingGeometry = contentHandler.getOverrulingGeometry();
            // Only the presence of a geometry is checked; it is not passed on from here.
            if (overrulingGeometry == null) {
                log.error("Reading DxOffline files requires an overruling geometry");
                throw new Exception("Reading DxOffline files requires an overruling geometry");
            }

            String dateTimeString = getDateTimeString(dateTime);
            float[] values = getValues(parameter);
            // The string must fit yyyyMMddHHmmss, that is eight date digits followed by six time
            // digits.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmmss", dateTimeString);
            contentHandler.setCoverageValues(values);
            contentHandler.applyCurrentFields();
        }
    }

    static float[] getValues(ScalarDS parameter) throws Exception {
        byte[] byteData = parameter.readBytes();
        // One float for each 4 bytes of raw data, read little-endian.
        float[] values = new float[byteData.length / 4];
        nl.ixvodex.util.BinaryUtils.copy(byteData, 0, byteData.length, values, 0, byteData.length / 4, ByteOrder.LITTLE_ENDIAN);

        // transpose the 360 x 128 grid, mapping column j to (540 - j) % 360 (reversed and shifted by 180)
        float[] shiftedValues = new float[values.length];
        // The source value for row i, column j sits at j * 128 + i, and the loops assume at least
        // 128 * 360 values. Example: j = 0 lands at k = 180, j = 180 at k = 0, and j = 359 at k =
        // 181.
        for (int i = 0; i < 128; i++) {
            for (int j = 0; j < 360; j++) {
                int k = (540 - j) % 360;
                shiftedValues[i * 360 + k] = values[j * 128 + i];
            }
        }

        return shiftedValues;
    }

    static String getDateTimeString(HObject dateTime) throws Exception {
        List attributes = dateTime.getMetadata();
        // Parts are appended in the order the attributes appear in the metadata, so the result is
        // date then time only when the date attribute comes first; a missing attribute leaves its
        // part out.
        String dateTimeString = "";
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            Attribute attribute = (Attribute) iterator.next();
            if (attribute.getName().equals("date [YYYYMMDD]")) {
                dateTimeString += ((String[]) attribute.getValue())[0];
            }
            if (attribute.getName().equals("time [HHmmss]")) {
                dateTimeString += ((String[]) attribute.getValue())[0];
            }
        }
        return dateTimeString;
    }
}
