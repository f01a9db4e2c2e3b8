/*
 * Imports one HDF5 radar product as a single grid. parse() opens the file and read() finds the
 * first dataset image object and the first dataset what group; the file is closed in a finally
 * block. Attributes of the what group supply the end date and time, the location id (from product)
 * and the parameter id (from quantity), and these form the time series header. When the handler
 * accepts the header and supplies an overruling geometry, the image bytes are decoded as
 * little-endian floats and delivered at that end time in their stored order.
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
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class DxOnlineTimeSeriesParser implements FileParser<TimeSeriesContentHandler> {
    private final static Logger log = Logger.getLogger(DxOnlineTimeSeriesParser.class);
    public static final String readerType = "DxOnline";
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

        HObject h5ImageObject = DxTimeSeriesParserUtils.findObject(h5FileReader, "/dataset_.*/image/");
        if (h5ImageObject == null) {
            log.error("Reading DxOnline file: no data object \"dataset_*/image\" found");
            throw new Exception("Reading DxOnline file: no data object \"dataset_*/image\" found");
        }

        log.debug("Reading DxOnline file: found data object " + h5ImageObject.getFullName());
        ScalarDS scalarValues = (ScalarDS) h5ImageObject;
        // Matched like the image path: the first what group under a dataset_ group in
        // breadth-first order.
        Group whatGroup = (Group) DxTimeSeriesParserUtils.findObject(h5FileReader, "/dataset_.*/what/");

        List attributes = whatGroup.getMetadata();
        String dateString = "";
        String timeString = "";
        String paramString = "";
        String locationString = "";
        // Attributes with other names are ignored, and when a name appears more than once the last
        // one wins; missing ones stay empty, giving a shorter date string or empty ids.
        for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
            Attribute attribute = (Attribute) iterator.next();
            if (TextUtils.equals(attribute.getName(), "enddate [YYYYMMDD]")) {
                dateString = ((String[]) attribute.getValue())[0];
            }
            if (TextUtils.equals(attribute.getName(), "endtime [HHmmss]")) {
                timeString = ((String[]) attribute.getValue())[0];
            }
            if (TextUtils.equals(attribute.getName(), "product")) {
                locationString = ((String[]) attribute.getValue())[0];
            }
            if (TextUtils.equals(attribute.getName(), "quantity")) {
                paramString = ((String[]) attribute.getValue())[0];
            }
        }

        // Date and time are joined date first whatever order the attributes came in.
        String dateTimeString = dateString + timeString;
        DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        timeSeriesHeader.setParameterId(paramString);
        timeSeriesHeader.setLocationId(locationString);
        contentHandler.setTimeSeriesHeader(timeSeriesHeader);

        // Nothing is decoded when the handler rejects this header for all times.
        if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            Geometry overrulingGeometry = contentHandler.getOverrulingGeometry();
            // Only the presence of a geometry is checked; it is not passed on from here.
            if (overrulingGeometry == null) {
                log.error("Reading DxOnline files requires an overruling geometry");
                throw new Exception("Reading DxOnline files requires an overruling geometry");
            }

            float[] values = getValues(scalarValues);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmmss", dateTimeString);
            contentHandler.setCoverageValues(values);
            contentHandler.applyCurrentFields();
        }
    }


    /**
     * One float for each 4 bytes, read little-endian, with no reordering of rows or columns.
     */
    static float[] getValues(ScalarDS parameter) throws Exception {
        byte[] byteData = parameter.readBytes();
        float[] values = new float[byteData.length / 4];
        nl.ixvodex.util.BinaryUtils.copy(byteData, 0, byteData.length, values, 0, byteData.length / 4, ByteOrder.LITTLE_ENDIAN);
        return values;
    }
}
