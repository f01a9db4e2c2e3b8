package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.ConfigFile;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata.ColumnType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OpwTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer {

    private static final Logger log = LogManager.getLogger();

    private Period period = null;
    private TimeSeriesHeader[] headers = null;

    /**
     * Both timeouts are in milliseconds and default to one minute; setProperties can replace them.
     */
    private int connectionTimeout = 60000;
    private int readTimeout = 60000;

    /**
     * Replaced for every header, so it only holds the configuration of the request in progress.
     */
    private GeneralCsvTimeSeriesParser csvParser = null;

    @Override
    public void parse(URL serverURL, String username, String password, TimeSeriesContentHandler handler) throws Exception {
        if (headers == null || headers.length == 0)
            throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");

        // Computed once and shared by every request in the loop.
        String url = addTimeToPath(serverURL.toString());

        for (TimeSeriesHeader header : headers) {
            String parameter = header.getParameterId();
            String location = header.getLocationId();

            // create a parser fitting to the timeseries
            initCsvParser(header);

            // request the timeseries of this parameter and location
            String fileName = location + "_" + parameter + ".csv";
            String requestURL = url + fileName;
            log.info("Retrieving OPW data for request: " + requestURL);
            // Each header gets its own connection. The finally block disconnects it even when the
            // response-code check throws, and that exception leaves parse, so the headers after it
            // are not requested.
            HttpURLConnection connection = getHttpURLConnection(new URL(requestURL));
            try {
                int rc = connection.getResponseCode();
                if (rc != HttpURLConnection.HTTP_OK)
                    throw new IOException(String.format("Invalid response code %d: %s.", rc, connection.getResponseMessage()));

                readResponse(connection, handler, fileName);
            } finally {
                connection.disconnect();
            }
        }
    }

    // init a parser for parsing the response
    private void initCsvParser(TimeSeriesHeader header) {
        // Column 0 is the timestamp in "yyyy-MM-dd HH:mm" format; column 1 is the value, bound to
        // this header's location, parameter and unit. Every other per-column setting is an empty
        // array of columnCount entries.
        csvParser = new GeneralCsvTimeSeriesParser();

        // Every per-column array passed to the metadata must have this many entries.
        int columnCount = 2;
        ColumnType[] decisionColums = new ColumnType[] { ColumnType.DATE_TIME, ColumnType.VALUE };
        String[] columnNames = new String[] { "datetime", "value" };
        String[] dateTimeFormats = new String[] { "yyyy-MM-dd HH:mm", null };
        String[] locationIds = new String[] { null, header.getLocationId()};
        String[] parameterIds = new String[] { null, header.getParameterId()};
        String[] units = new String[] { null, header.getUnit()};
        int[] dateFields = new int[] { -1, -1 };

        TimeSeriesTableMetadata meta = new TimeSeriesTableMetadata(
                "none",
                decisionColums,
                columnNames,
                dateTimeFormats,
                locationIds,
                parameterIds,
                null,
                units,
                new Supplier[columnCount],
                new int[columnCount],
                new int[columnCount],
                new String[columnCount],
                new String[columnCount],
                new String[columnCount],
                new boolean[columnCount],
                new boolean[columnCount],
                new boolean[columnCount],
                new boolean[columnCount],
                new String[columnCount],
                new String[columnCount],
                false,
                ConfigFile.NONE);

        csvParser.setTimeSeriesTableMetadata(meta);
    }

    // read the input stream to a LineReader and let the csv parser handle it
    private void readResponse(HttpURLConnection connection, TimeSeriesContentHandler handler, String fileName) {
        // If getInputStream throws, the error stream of the same connection is read instead.
        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
        }

        // enable checking the input stream manually if needed
        if (writeMessagesToDirectory != null)
            is = getDebugInputStream(is, fileName);

        // The reader, and with it the stream, is closed by try-with-resources. Parse errors are
        // only logged, so a malformed response does not stop the remaining downloads.
        try (LineReader reader = new LineReader(is, StandardCharsets.UTF_8, fileName)) {
            csvParser.parse(reader, fileName, handler);
        } catch (Exception e) {
            log.error("Error parsing response for {}: {}", fileName, e.getMessage());
        }
    }

    // only allow 1 request period to be included in the request
    private String addTimeToPath(String url) {

        // remove one trailing separator if existing
        if (url.endsWith("/") || url.endsWith("\\"))
            url = url.substring(0, url.length() - 1);

        // A URL that already names a period is used as it is and the import period is ignored. For
        // example, ".../data/week/" loses its slash, matches "week" and comes back as
        // ".../data/week/".
        if (url.endsWith("day")) {
            log.info("URL already contains request period 'day'. Import period will be overruled.");
            return url + '/';
        }

        if (url.endsWith("week")) {
            log.info("URL already contains request period 'week'. Import period will be overruled.");
            return url + '/';
        }

        if (url.endsWith("month")) {
            log.info("URL already contains request period 'month'. Import period will be overruled.");
            return url + '/';
        }

        // Without a period the shortest request period, day, is used.
        if (period == null) {
            log.info("No request period provided. Defaulting to request period 'day'.");
            return url + "/day/";
        }

        // The duration is compared against limits in milliseconds. A 3-day period (259200000) is
        // above one day but not above one week (604800000), so it maps to 'week'.
        long duration = period.getDuration();

        // one day in milliseconds
        if (duration <= 86400000L) {
            log.info("Import period {} will be converted to request period 'day'.", period);
            return url + "/day/";
        }

        // one week in milliseconds
        if (duration <= 604800000L) {
            log.info("Import period {} will be converted to request period 'week'.", period);
            return url + "/week/";
        }

        // Anything longer than a week, for example 30 days, falls through to 'month'.
        log.info("Import period {} will be converted to request period 'month'.", period);
        return url + "/month/";
    }

    @Override
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] functionTimeSeriesHeaders) {
        this.headers = functionTimeSeriesHeaders;
    }

    private HttpURLConnection getHttpURLConnection(URL requestURL) throws IOException {
        // Each connection is opened as a GET with the timeouts from the fields.
        HttpURLConnection urlConnection = (HttpURLConnection) requestURL.openConnection();
        urlConnection.setConnectTimeout(connectionTimeout);
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");
        return urlConnection;
    }

    // for debugging
    private File writeMessagesToDirectory = null;

    @Override
    public void setProperties(Properties properties) {
        // The directory is created when it does not exist; if mkdirs fails, an
        // IllegalArgumentException stops configuration.
        String requestsOutputDir = properties.getString("RequestsOutputDirectory", null);
        if (requestsOutputDir != null) {
            File requestOutputDir = new File(requestsOutputDir);
            if (!requestOutputDir.exists()) {
                if (!requestOutputDir.mkdirs())
                    throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + requestsOutputDir);
            }
            writeMessagesToDirectory = requestOutputDir;
        }
        // Both timeouts are read on every call and fall back to 60000 ms when the property is
        // absent.
        readTimeout = properties.getInt("ReadTimeoutMillis", 60000);
        connectionTimeout = properties.getInt("ConnectionTimeoutMillis", 60000);
    }

    private InputStream getDebugInputStream(InputStream in, String fileName) {
        // The current-time prefix keeps a repeated download of the same location/parameter file
        // from overwriting an earlier copy.
        final String newFileName = System.currentTimeMillis() + "_" + fileName;

        final OutputStream fileOutputStream;
        try {
            fileOutputStream = FileUtils.newOutputStream(new File(writeMessagesToDirectory, newFileName));
        } catch (IOException e) {
            // If the copy file cannot be opened, the plain response stream is returned, so
            // debugging never blocks the import.
            return in;
        }

        // Only the single-byte read is overridden: each byte the CSV parser pulls is also written
        // to the copy file.
        return new InputStream() {

            @Override
            public int read() throws IOException {
                int c = in.read();
                if (c != -1) fileOutputStream.write(c);
                return c;
            }
        };
    }
}
