/*
 * Pages through a JSON web service and turns each item under result.items into time series values
 * for a content handler. parse requests page after page, each opened by openConnection and
 * streamed through parseJsonContent, which walks the tokens recursively with parseNode,
 * parseObjectNode, parseArrayNode and parseValueNode while building a dotted path. Values found
 * under result.items fill shared record fields. At the end of each item the record goes to
 * commitRecord if the period allows, and is then cleared. With importHistory set, each collected
 * id is afterwards fetched once more through the same parsing; setProperties must run first, since
 * parse needs four configured names.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UkNeaBwqTimeseriesParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, PropertiesConsumer
{
    private static final String DOTJSON = ".json";
    /**
     * Dotted path of the items array: only values below it are read, and each element of the array
     * found at exactly this path is treated as one record.
     */
    private static final String JSONROOT = "result.items";

    /**
     * Paths whose http or https values stripUrlFromValue cuts down to one URL segment; the
     * pollution incident path keeps a different segment than the other two.
     */
    private static final String BATHINGWATER = "bathingWater";
    private static final String SAMPLINGPOINT = "samplingPoint";
    private static final String POLLUTIONINCIDENT = "pollutionIncident";

    private static final String dateTimePattern = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Record timestamps carry no zone in the text and are read with this pattern as GMT.
     */
    private final FastDateFormat dateTimeFormat = FastDateFormat.getInstance(dateTimePattern, TimeZoneUtils.GMT, Locale.UK, null);
    private static final int connectionTimeOut = 30000;

    private TimeSeriesContentHandler contentHandler = null;
    private Period period = null;

    /**
     * Names of the record fields to read, as dotted paths relative to result.items with any
     * trailing "._value" left off; parse requires the location, start, record and end names.
     */
    private String idProperty = null;
    private String valueProperty = null;
    private String locationProperty = null;
    private String recordDateTimeProperty = null;
    private String startDateTimeProperty = null;
    private String endDateTimeProperty = null;
    private String importParameterId = null;
    /**
     * Paths whose values are copied into the properties sent with each record; null means none are
     * copied.
     */
    private List< String> importProperties = null;
    private int pageSize = 10;
    private boolean importHistory = false;
    private int recordCount = 0;

    /**
     * State of the record being read, filled by parseValueNode, used by commitRecord and reset by
     * clearRecord; a time of 0 means the field was not seen.
     */
    private Float recordValue = Float.NaN;
    private long recordDateTime = 0;
    private long recordStartDateTime = 0;
    private long recordEndDateTime = 0;
    private final List< String> recordLocations = new ArrayList<>();
    private final HashMap<String, String> recordProperties = new HashMap<>();
    private String recordId = null;
    private final List< String> recordList = new ArrayList<>();

    private boolean eof = false;

    public void setPeriod(Period period)
    {
        this.period = period;
    }

    /**
     * Each key falls back to the current field value, so keys missing from the properties leave
     * earlier settings in place; importProperties is split on commas after all spaces are removed,
     * e.g. "a, b.c" gives [a, b.c].
     */
    public void setProperties(Properties properties)
    {
        idProperty = properties.getString("idProperty", idProperty);
        valueProperty = properties.getString("valueProperty", valueProperty);
        locationProperty = properties.getString("locationProperty", locationProperty);
        startDateTimeProperty = properties.getString("startDateTimeProperty", startDateTimeProperty);
        recordDateTimeProperty = properties.getString("recordDateTimeProperty", recordDateTimeProperty);
        endDateTimeProperty = properties.getString("endDateTimeProperty", endDateTimeProperty);
        importParameterId = properties.getString("importParameterId", importParameterId);
        String s = properties.getString("importProperties", null);
        if (s != null) importProperties = Arrays.asList(s.replaceAll(" ","").split(","));
        pageSize = properties.getInt("pageSize", pageSize);
        importHistory = properties.getBool("importHistory", importHistory);
    }

    public void parse(URL baseUrl, String username, String password,
                      TimeSeriesContentHandler contentHandler) throws Exception
    {
        // All four names are checked before any request is made, because parseValueNode calls
        // equals on them without null checks.
        if (startDateTimeProperty == null) throw new IllegalArgumentException("startDateTimeProperty property is undefined !");
        if (recordDateTimeProperty == null) throw new IllegalArgumentException("recordDateTimeProperty property is undefined !");
        if (endDateTimeProperty == null) throw new IllegalArgumentException("endDateTimeProperty property is undefined !");
        if (locationProperty == null) throw new IllegalArgumentException("locationProperty property is undefined !");

        this.contentHandler = contentHandler;

        // Pages are fetched from 0 with the newest records first (descending sort on the record
        // time), e.g. pageSize 10 asks for _pageSize=10&_page=0, then _page=1. The loop goes on
        // while no record has been committed yet or the last page committed more, and ends after a
        // page that holds an empty array.
        int page = 0;
        int oldRecordCount = 0;
        recordCount = 0;
        eof = false;
        while ((!eof) && ((recordCount == 0) || (recordCount > oldRecordCount)))
        {
            oldRecordCount = recordCount;
            final HttpURLConnection conn = openConnection(baseUrl + DOTJSON + "?_sort=-" + recordDateTimeProperty +
                    "&_pageSize=" + pageSize + "&_page=" + page);
            final InputStream inputStream = conn.getInputStream();
            parseJsonContent(inputStream);
            inputStream.close();
            conn.disconnect();
            page++;
        }

        // use pageSize=100, _page must still be used !
        if (importHistory)
        {
            // The ids are copied out and the list cleared first, since parsing the history pages
            // adds ids to the same list while the loop runs.
            Object[] ids = recordList.toArray();
            recordList.clear();
            for (Object id : ids)
            {
                // One request per id, sorted ascending on the record time, with a single page of
                // up to 100 items; its records pass the same period filter and commit as the
                // listing.
                final HttpURLConnection conn = openConnection(baseUrl + "/" + id + DOTJSON + "?_sort=" + recordDateTimeProperty +
                        "&_pageSize=" + 100 + "&_page=" + 0);
                final InputStream inputStream = conn.getInputStream();
                parseJsonContent(inputStream);
                inputStream.close();
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection openConnection(String url) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(connectionTimeOut);
        connection.setReadTimeout(connectionTimeOut);
        connection.setDoInput(true);
        final int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("UkNeaBwqTimeseriesParser Error: server returned status code " + code);
        }
        return connection;
    }

    private void parseJsonContent(InputStream stream) throws IOException, ParseException
    {
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);

        try (JsonParser parser = new JsonFactory().createParser(reader))
        {
            // scan through the file
            while (parser.nextToken() != null)
                parseNode(parser, null);
        }
    }

    /**
     * Consumes one complete JSON value, together with its field name if the current token is one,
     * so callers can simply advance afterwards. A field name is appended to the path first, e.g.
     * fields result then items give "result.items", and a field x inside an item gives
     * "result.items.x".
     */
    private void parseNode(JsonParser parser, String path) throws IOException, ParseException
    {
        String localPath = path;
        JsonToken token = parser.getCurrentToken();
        String name = parser.getCurrentName();
        if (token == JsonToken.FIELD_NAME)
        {
            localPath = appendToPath(localPath,parser.getCurrentName());
            token = parser.nextToken();
        }
        if(token == JsonToken.START_OBJECT)
        {
            parseObjectNode(parser, localPath);
        }
        else if(token == JsonToken.START_ARRAY)
        {
            parseArrayNode(parser, localPath);
        }
        else
            parseValueNode(parser, localPath);
    }

    private void parseObjectNode(JsonParser parser, String path) throws IOException, ParseException
    {
        if ( parser.currentToken() == JsonToken.START_OBJECT )
        {
            String name = parser.getCurrentName();

            while (parser.nextToken() != JsonToken.END_OBJECT)
            {
                parseNode(parser, path);
            }
            assert name == null || name.equals(parser.getCurrentName());
        }
    }

    /**
     * Elements get the array's path unchanged, with no index, so every item of result.items writes
     * to the same record fields. After each element of the array at exactly result.items, the
     * record is committed when no period is set or the period contains its record time, then
     * cleared either way so no value leaks into the next element. An empty array at any path sets
     * eof and returns.
     */
    private void parseArrayNode(JsonParser parser, String path) throws IOException, ParseException
    {
        if ( parser.currentToken() == JsonToken.START_ARRAY )
        {
            String name = parser.getCurrentName();

            JsonToken token = parser.nextToken();
            if (token == JsonToken.END_ARRAY)
            {
                eof = true;
                return;
            }
            else
            {
                while (token != JsonToken.END_ARRAY)
                {
                    parseNode(parser, path);
                    if(JSONROOT.equals(path))
                    {
                        if( (period == null) || ( period.contains(recordDateTime) ) )
                        {
                            commitRecord();
                            recordCount++;
                        if(idProperty != null) recordList.add(recordId);
                        }
                        clearRecord();
                    }
                    token = parser.nextToken();
                }
                assert name == null || name.equals(parser.getCurrentName());
            }
        }
    }

    /**
     * Only paths under result.items are used: the prefix is removed and a trailing "._value" (7
     * characters) cut off, so "result.items.a.b._value" becomes "a.b". The value, start, record,
     * end and location names form one chain, so a path feeds at most one of them, while the id and
     * importProperties tests run independently on the same value.
     */
    private void parseValueNode(JsonParser parser, String path) throws IOException, ParseException
    {
        String value = parser.getValueAsString();

        if (path != null && path.startsWith(JSONROOT))
        {
            String valueProp = path.replace(JSONROOT + ".","");
            if(valueProp.endsWith("._value"))
            {
                valueProp = valueProp.substring(0, valueProp.length() - 7);
            }

            if(valueProp.equals(valueProperty))
            {
                recordValue = Float.parseFloat(value);
            }
            else if(startDateTimeProperty.equals(valueProp))
            {
                recordStartDateTime = dateTimeFormat.parseToMillis(value);
            }
            else if(recordDateTimeProperty.equals(valueProp))
            {
                recordDateTime = dateTimeFormat.parseToMillis(value);
            }
            else if(endDateTimeProperty.equals(valueProp))
            {
                recordEndDateTime = dateTimeFormat.parseToMillis(value);
            }
            else if(locationProperty.equals(valueProp))
            {
                addRecordLocation(stripUrlFromValue(value, valueProp));
            }
            if(valueProp.equals(idProperty))
            {
                recordId = stripUrlFromValue(value, valueProp);
            }
            if( importProperties != null && importProperties.contains(valueProp) )
            {
                addRecordProperty(valueProp, stripUrlFromValue(value, valueProp));
            }
        }
    }

    /**
     * Only http or https values for the three named paths change, the path here already lacking
     * "._value". Splitting on "/" lets the segments be indexed from the end: for a value ending in
     * "/a/b/c", bathing water and sampling point keep "c" and pollution incident keeps "a".
     */
    private static String stripUrlFromValue(String value, String path)
    {
        if(value == null) return value;
        if(value.startsWith("http://") || value.startsWith("https://"))
        {
            if (POLLUTIONINCIDENT.equals(path))
            {
                final String[] splitValue = value.split("/");
                assert (splitValue.length == 9);
                value = splitValue[splitValue.length - 3];
            }
            else if (BATHINGWATER.equals(path) || SAMPLINGPOINT.equals(path))
            {
                // http://environment.data.gov.uk/bwg/sampling-points/ukd1120
                final String[] splitValue = value.split("/");
                value = splitValue[splitValue.length - 1];
            }
        }
        return value;
    }

    /**
     * Builds one Properties set per record, with dots in keys turned into underscores ("a.b"
     * becomes "a_b"), and sends it with a header for each distinct location, adding the parameter
     * id when configured.
     */
    private void commitRecord()
    {
        assert !recordLocations.isEmpty();

        Properties.Builder builder = new Properties.Builder();
        for (Map.Entry<String, String> entry : recordProperties.entrySet())
        {
            builder.addString(entry.getKey().replace(".", "_"), entry.getValue());
        }
        Properties properties = builder.build();
        for (String location : recordLocations)
        {
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setLocationId(location);
            if(importParameterId != null) header.setParameterId(importParameterId);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setProperties(properties);
            // A nonzero start time gives the record value at that time; then, with no end time,
            // the record value at the record time, otherwise 0 at the end time. Without
            // valueProperty the record value is 1, so a record with start s and end e yields (s,
            // 1) and (e, 0).
            if (recordStartDateTime != 0)
            {
                contentHandler.setValue(valueProperty != null ? recordValue : 1);
                contentHandler.setTime(recordStartDateTime);
                contentHandler.applyCurrentFields();
            }
            if (recordEndDateTime == 0)
            {
                contentHandler.setValue(valueProperty != null ? recordValue : 1);
                contentHandler.setTime(recordDateTime);
                contentHandler.applyCurrentFields();
            }
            else
            {
                contentHandler.setValue(0);
                contentHandler.setTime(recordEndDateTime);
                contentHandler.applyCurrentFields();
            }
        }
        contentHandler.setValue(Float.NaN);
        contentHandler.setTime(0);
        contentHandler.setProperties(Properties.NONE);
    }

    private void clearRecord()
    {
        recordValue = Float.NaN;
        recordStartDateTime = 0;
        recordDateTime = 0;
        recordEndDateTime = 0;
        recordProperties.clear();
        recordId = null;
        recordLocations.clear();
    }

    private static String appendToPath(String left, String right)
    {
        if   ((left != null) && (right != null)) return (left + "." + right);
        else if(left != null) return left;
        else if(right != null) return right;
        return null;
    }

    private void addRecordLocation(String newLocation)
    {
        // avoid adding duplicates
        if (!recordLocations.contains(newLocation))
        {
            recordLocations.add(newLocation);
        }
    }

    /**
     * A key seen again has its value appended after a comma, e.g. "a" then "b" becomes "a,b", so a
     * property path inside an array yields one comma-separated list.
     */
    private void addRecordProperty(String key, String value)
    {
        if (recordProperties.containsKey(key))
        {
            String old = recordProperties.replace(key, recordProperties.get(key) + "," + value);
        }
        else
        {
            String old = recordProperties.put(key, value);
        }
        assert value == null || !value.contains(",");
    }
}
