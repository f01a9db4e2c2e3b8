/*
 * Reads wave spectrum time series either from a local NetCDF file or from one downloaded from a
 * Matroos server. File parsing is delegated to a NetcdfTimeSeriesParser created for
 * "NETCDF-CF_SPECTRUM", which receives this object's headers, period and properties. For a server,
 * parse(URL…) first calls generateUrl. That method combines the period, the unique parameter ids
 * plus spectral dimension fields, a WGS84 bounding box around all header locations, and an
 * optional database and server path. parseSingleDataSet then downloads the result with Basic
 * authentication into a temporary file, parses it through the file path and deletes it. The
 * setters must be called before either parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

import java.util.Base64;

public class MatroosNetcdfSpectrumTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer {

    private static final Logger log = Logger.getLogger(MatroosNetcdfSpectrumTimeSeriesParser.class);

    private static final String MATROOS_MAP_KEY = "map";
    private static final String MATROOS_DATABASE_KEY = "database";

    private static final String MATROOS_SERVER_PATH_KEY = "server_path";

    // _________________________________________________________________________

    private Period wantedPeriod = Period.ANY_TIME;
    /**
     * No null check here: generateUrl rejects null or empty headers, but the file path passes them
     * on unchanged.
     */
    private TimeSeriesHeader[] headers = null;
    private Properties properties = Properties.NONE;

    private String matroosMap = null;
    private String matroosDatabase = null;
    /**
     * When null, generateUrl falls back to "/matroos/scripts/matroos.pl".
     */
    private String matroosServerPath = null;

    private FastDateFormat gmtDateFormat = null;

    // _________________________________________________________________________

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = timeSeriesHeaders;
    }

    @Override
    public void setPeriod(Period period) {
        this.wantedPeriod = period;
    }

    @Override
    public void setProperties(Properties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("properties is null.");
        }
        // Only map is mandatory, and generateUrl checks it; database and server_path may be
        // absent.
        this.matroosMap = properties.getString(MATROOS_MAP_KEY, null);
        this.matroosDatabase = properties.getString(MATROOS_DATABASE_KEY, null);
        this.matroosServerPath = properties.getString(MATROOS_SERVER_PATH_KEY, null);
        this.properties = properties;
    }

    @Override
    public void parse(File file, TimeSeriesContentHandler contentHandler) throws Exception {
        // A fresh NetcdfTimeSeriesParser is made on every call, so no parser state carries over
        // between files.
        NetcdfTimeSeriesParser parser = new NetcdfTimeSeriesParser("NETCDF-CF_SPECTRUM");
        parser.setTimeSeriesHeaders(this.headers);
        parser.setPeriod(this.wantedPeriod);
        parser.setProperties(this.properties);
        parser.parse(file, contentHandler);
    }

    @Override
    public void parse(URL baseUrl, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {

        // Field values are passed as arguments, so generateUrl can also be called with other
        // inputs; it still stores the date format in a field.
        final URL url = this.generateUrl(baseUrl, this.wantedPeriod, this.headers, this.matroosMap, this.matroosDatabase, this.matroosServerPath);

        this.parseSingleDataSet(url, username, password, contentHandler);

    }

    /**
     * The checks run in order, period first, then headers, then map, so the first missing item
     * determines the exception thrown.
     */
    URL generateUrl(URL baseUrl, Period wantedPeriod, TimeSeriesHeader[] wantedHeaders, String matroosMap, String matroosDatabase, String matroosServerPath ) throws Exception {

        if (wantedPeriod == null || wantedPeriod == Period.ANY_TIME) {
            throw new IllegalStateException("period is not set, or period == Period.ANY_TIME");
        }

        // Check whether headers are set:
        if (wantedHeaders == null || wantedHeaders.length < 1) {
            throw new IllegalStateException("headers not set, or no headers wanted");
        }


        // #################################################
        // Check whether mandatory properties have been set:

        if (matroosMap == null) {
            throw new IllegalArgumentException("Property '" + MATROOS_MAP_KEY + "' not set. " +
                    "Please configure this property in the timeSeriesImportRun config file. For example: " +
                    getPropertiesExample());
        }



        // #########################
        // Generate period sub-url:

        this.gmtDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, this.gmtDateFormat);
        final String periodQuery = "&from=" + this.gmtDateFormat.format(wantedPeriod.getStartTime()) +
                "&to=" + this.gmtDateFormat.format(wantedPeriod.getEndTime()) +
                "&timezone=gmt";

        // ###################################
        // Generate parameter/field sub-url:

        Set<String> uniqueParameterIds = new LinkedHashSet<String>();

        for (int n = 0; n < wantedHeaders.length; n++) {
            uniqueParameterIds.add(wantedHeaders[n].getParameterId());
        }

        final StringBuilder fieldQuery = new StringBuilder("&field=");
        final StringBuilder fieldOutputQuery = new StringBuilder("&fieldoutput=");

        for (String parameterId : uniqueParameterIds) {
            fieldQuery.append(parameterId).append(',');
            fieldOutputQuery.append(parameterId).append(',');
        }
        // Add the spectral dimensions for 1D and 2D spectra
        final int domainParameterCount = wantedHeaders[0].getDomainParameterCount();

        // For 2D with ids a and b:
        // "&field=a,b,sea_surface_wave_spectral_direction,sea_surface_wave_spectral_frequency&fieldoutput=a,b,dir,freq".
        if (domainParameterCount == 2) {
            // 2D spectra
            fieldQuery.append("sea_surface_wave_spectral_direction,sea_surface_wave_spectral_frequency");
            fieldOutputQuery.append("dir,freq");
        }
        else if (domainParameterCount == 1) {
            // 1D spectra
            fieldQuery.append("sea_surface_wave_spectral_frequency");
            fieldOutputQuery.append("freq");
        }
        else {
            // A count of 0 or more than 2 aborts the URL build.
            throw new IllegalArgumentException("headers contain " + domainParameterCount +
                    " domain parameters instead of 1 or 2 for 1D or 2D spectra data respectively.");

        }

        final String parameterQuery = fieldQuery.toString() + fieldOutputQuery;

        // ####################
        // Generate coordinate sub-url:

        double minLatitude  = Double.POSITIVE_INFINITY;
        double maxLatitude  = Double.NEGATIVE_INFINITY;
        double minLongitude = Double.POSITIVE_INFINITY;
        double maxLongitude = Double.NEGATIVE_INFINITY;


        for (int n = 0; n < wantedHeaders.length; n++) {
            final Geometry geometry = wantedHeaders[n].getGeometry();
            // Only the first coordinate of each geometry is used. It is converted from that
            // geometry's own datum to latitude and longitude, with z set to 0.
            final EditableGeoPoint geoPoint = geometry.getGeoDatum().createEditablePoint();
            geoPoint.setXYZ(geometry.getX(0), geometry.getY(0), 0);


            final double latitude = geoPoint.getLatitude();
            final double longitude = geoPoint.getLongitude();

            if (latitude < minLatitude)   minLatitude = latitude;
            if (latitude > maxLatitude)   maxLatitude = latitude;
            if (longitude < minLongitude) minLongitude = longitude;
            if (longitude > maxLongitude) maxLongitude = longitude;
        }

        // Bounding box around all requested locations
        final String extentQuery = "&coordsys=WGS84" +
                "&xmin=" + minLongitude +
                "&xmax=" + maxLongitude +
                "&ymin=" + minLatitude +
                "&ymax=" + maxLatitude;

        // ########################
        // Generate DB/Map sub-urls:

        final String databaseQuery = (matroosDatabase != null ? "&database=" + matroosDatabase : "");

        // source comes straight after '?', so it has no leading '&', unlike every other part.
        final String sourceQuery = "source=" + matroosMap;

        // ###############
        // Create the URL:
        final String serverPath = (matroosServerPath != null ? matroosServerPath : "/matroos/scripts/matroos.pl");

        final String matroosMapTags = baseUrl.toExternalForm() + serverPath + '?' +
                sourceQuery +
                databaseQuery +
                parameterQuery +
                periodQuery +
                extentQuery +
                "&format=nc";

        // Only spaces are escaped; other characters in the properties or ids go into the URL as
        // they are.
        final String matroosMapTagsWithoutSpaces = TextUtils.replaceAll(matroosMapTags, " ", "%20");

        return new URL(matroosMapTagsWithoutSpaces);
    }

    /**
     * Mirrors the download in the map parser, but the parse step reuses parse(File…) so server and
     * file input are handled identically.
     */
    private void parseSingleDataSet(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug(url.toExternalForm());
        }

        // Create a temporary file to store the data retrieved from the URL:
        File localFile = File.createTempFile("MatroosTemp", ".nc");

        boolean deleted;
        try {
            final HttpURLConnection con = (HttpURLConnection)url.openConnection();

            try {
                // Deadline for retrieving connection
                con.setConnectTimeout(10000);
                // Read timeout
                con.setReadTimeout(600000);

                login(con, username, password);

                try (InputStream in = con.getInputStream()) {
                    try (OutputStream out = FileUtils.newOutputStream(localFile)) {

                        if (log.isInfoEnabled()) {
                            log.info("Starting Matroos spectrum download: " + url.toString());
                        }
                        IOUtils.copy(in, out, new byte[1024]);
                        if (log.isInfoEnabled()) {
                            log.info("Matroos spectrum download completed.");
                        }

                    }
                }
            } finally{
                // The connection is released before parsing, which reads only the local file.
                con.disconnect();
            }

            // Parsing sits inside the outer try, so the temporary file is removed even if parsing
            // throws.
            this.parse(localFile, contentHandler);

        } finally {
            // If delete fails and the file remains, it is scheduled for deletion at JVM exit.
            deleted = localFile.delete();
            if (!deleted && localFile.exists()) {
                log.warn("Cannot delete temporary file " + localFile);
                localFile.deleteOnExit();
            }

        }
    }

    /**
     * Sets GET and a Basic Authorization header built from the Base64 of "username:password".
     */
    private static void login(HttpURLConnection con, String username, String password) throws ProtocolException {
        con.setRequestMethod("GET");
        con.setDoInput(true);
        final byte[] author = (username + ':' + password).getBytes();
        final Base64.Encoder encoder = Base64.getEncoder();
        con.setRequestProperty("Authorization", "Basic " + encoder.encodeToString(author));
    }

    /**
     * Shows only the mandatory map key, for the exception message in generateUrl.
     */
    private static String getPropertiesExample() {
        return "\n" +
                "<properties>\n" +
                "    <string key=\"" + MATROOS_MAP_KEY + "\" value=\"knmi_ecmwf_waves\"/>\n" +
                "</properties>\n";
    }
}
