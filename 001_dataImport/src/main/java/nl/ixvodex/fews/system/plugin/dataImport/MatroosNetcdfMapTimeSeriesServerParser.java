/*
 * Downloads a gridded NetCDF map file from a Matroos server over HTTP and hands it to
 * NetcdfGridDatasetTimeSeriesParser, which passes the parsed series to the content handler. The
 * consumer setters must all run before parse: headers, period, properties, time zero and,
 * optionally, a grid start point. parse checks the period, time zero, map and extent. It then
 * builds a query URL from them, downloads the file with Basic authentication into a temporary
 * file, parses it and deletes it.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

import java.util.Base64;

public class MatroosNetcdfMapTimeSeriesServerParser implements
		ServerParser<TimeSeriesContentHandler>,
		TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer,
		TimeZeroConsumer, GridStartPointConsumer {

	
	private static final Logger log = Logger.getLogger(MatroosNetcdfMapTimeSeriesServerParser.class);
	
	private static final String MAP_KEY = "map";
	private static final String EXTENT_KEY = "extent";
	private static final String ADD_CURRENT_TIME_PROPERTY_KEY = "add_current_time";
    private static final String LAST_ANALYSIS_PROPERTY_KEY = "last_analysis";
    
	/**
	 * Stays null unless a start point is configured; null leaves the grid parser's own default in
	 * place.
	 */
	private GridCornerType overrulingGridStartPoint = null;
	private FastDateFormat gmtDateFormat = null;
	private TimeSeriesHeader[] headers = null;
	private Period period = null;
	/**
	 * Long.MIN_VALUE marks "not set"; parse refuses to run while it still holds this value.
	 */
	private long timeZero = Long.MIN_VALUE;
	private boolean addCurrentTime = false;
	private boolean lastAnalysis = false;
    private String matroosMap = null;
    /**
     * A raw query fragment that is inserted after an '&'. It uses '@' instead of '&' between its
     * own parameters, and parse turns those into '&'.
     */
    private String extent = null;
    /**
     * Starts as Properties.NONE and is forwarded whole to the grid parser, so keys other than the
     * four read here still reach it.
     */
    private Properties properties = Properties.NONE;
    
 
	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
		if (timeSeriesHeaders == null)
			throw new IllegalArgumentException("timeSeriesHeaders == null");
		this.headers = timeSeriesHeaders;
	}
	
	
	@Override
	public void setPeriod(Period period) {
		this.period = period;
	}


	@Override
    public void setProperties(Properties properties) {
		if (properties == null)
			throw new IllegalArgumentException("properties == null");
		// Only map and extent are mandatory; the two flags default to false when absent.
		this.matroosMap = properties.getString(MAP_KEY, null);
		this.extent = properties.getString(EXTENT_KEY, null);
		this.addCurrentTime = properties.getBool(ADD_CURRENT_TIME_PROPERTY_KEY, false);
        this.lastAnalysis = properties.getBool(LAST_ANALYSIS_PROPERTY_KEY, false);
        this.properties = properties;
    }
	
	
	@Override
    public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}
	

	@Override
	public void setGridStartPoint(GridCornerType gridCornerType) {
		if (gridCornerType == null)
			throw new IllegalArgumentException("gridCornerType == null");
		this.overrulingGridStartPoint = gridCornerType;
	}

	
	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler)throws Exception {
		// Period.ANY_TIME is rejected as well as null, because the URL needs concrete from and to
		// times.
		if (this.period == null || this.period == Period.ANY_TIME)
			throw new IllegalStateException("period is not set, or period == Period.ANY_TIME");
		if (this.timeZero == Long.MIN_VALUE)
			throw new IllegalStateException("timeZero is not set");
	    if (this.matroosMap == null || this.extent == null) 
            throw new IllegalStateException("Properties '" + MAP_KEY + "' and/or '" + EXTENT_KEY + "' are not set. Please configure these " +
            		"properties in your TimeSeriesImportRun.xml. An example:" + getPropertiesExample());
		
		// @ is replaced by TextUtils.replaceAll(externalUrlText, "@", "&"); later in order to keep
		// url parameters separated
		this.gmtDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", TimeZoneUtils.GMT, Locale.US, this.gmtDateFormat);
		// Times are written as twelve GMT digits: year, month, day, hour and minute.
		String periodTags = "&from=" + this.gmtDateFormat.format(this.period.getStartTime()) + 
				"&to=" + this.gmtDateFormat.format(this.period.getEndTime()) + "&timezone=gmt";
	
		// The now tag reuses time zero in the same GMT format and is sent only when
		// add_current_time is true.
		final String currentTimeTag = this.addCurrentTime ? "&now=" + this.gmtDateFormat.format(this.timeZero) : "";
		final String lastAnalysisTag = this.lastAnalysis ? "&last_anal=1" : "";
		// assembling MATROOS parameter codes
		StringBuilder parameterCodes = new StringBuilder(0);
		TimeSeriesHeader header = null;
		// Joins the parameter ids with commas and no trailing comma, so ids a, b, a become
		// "a,b,a"; duplicates are kept. Headers must have been set, since this loop reads them
		// directly.
		for (int i = 0; i < this.headers.length; i++) {
			header = this.headers[i];
			parameterCodes.append(header.getParameterId());
			if (i < this.headers.length - 1) {
				parameterCodes.append(',');
			}			
		}
		// With extent "coordsys = WGS84@xmin=-12.000000", the URL contains "&coordsys =
		// WGS84@xmin=-12.000000&from=…".
		final String matroosMapTags = url.toExternalForm() + "/matroos/scripts/matroos.pl?source=" +
		        this.matroosMap +
				"&field=" +
				parameterCodes + '&' + 
                this.extent +
				periodTags +
				currentTimeTag +
		        lastAnalysisTag + 
				"&format=nc";
    	// '@' becomes '&' first and spaces become %20 second, so the example above ends as
    	// "&coordsys%20=%20WGS84&xmin=-12.000000". No other characters are escaped.
    	final String matroosMapTagsWithAmp = TextUtils.replaceAll(matroosMapTags, "@", "&");
    	final String matroosMapTagsWithAmpNoSpaces = TextUtils.replaceAll(matroosMapTagsWithAmp, " ", "%20");
    	final URL fullUrl = new URL(matroosMapTagsWithAmpNoSpaces);
    	if (log.isDebugEnabled()) {
    	    log.debug(fullUrl.toExternalForm());
    	}
		// The file is created before the try so that the finally block can always delete it, even
		// when the download or the parse fails.
		File localFile = File.createTempFile("MatroosTemp", ".nc");

        boolean deleted;
        try {
        	// The connect timeout is 10 seconds and the read timeout is 600 seconds (ten minutes).
        	final HttpURLConnection con = (HttpURLConnection)fullUrl.openConnection();
        	try {
            	// Deadline for retrieving connection
            	con.setConnectTimeout(10000);
            	// Read timeout
            	con.setReadTimeout(600000);                	
        	    login(con, username, password);
        	    try (InputStream in = con.getInputStream()) {
        	        try (OutputStream out = FileUtils.newOutputStream(localFile)) {
                	    if (log.isInfoEnabled()) {
                	        log.info("Starting Matroos Map download: " + matroosMapTagsWithAmpNoSpaces);
                	    }
        	            IOUtils.copy(in, out, new byte[1024]);
        	            log.info("Matroos Map download completed");
        	        }
        	    }
            }
            finally{
            	// Disconnecting before the NetCDF parse releases the HTTP connection while the
            	// parse works only on the local file.
            	con.disconnect();
            }

        	// The grid parser gets the same time zero and properties, and the start point only
        	// when one was configured.
        	final NetcdfGridDatasetTimeSeriesParser timeSeriesParser = new NetcdfGridDatasetTimeSeriesParser();
            if(this.overrulingGridStartPoint != null) {
            	timeSeriesParser.setGridStartPoint(this.overrulingGridStartPoint);
            }
            timeSeriesParser.setTimeZero(this.timeZero);
            timeSeriesParser.setProperties(this.properties);
            timeSeriesParser.parse(localFile, contentHandler);
        }
		finally {
    		// If delete fails and the file still exists, deletion is deferred to JVM exit.
    		deleted = localFile.delete();
    		if (!deleted && localFile.exists()){
    			log.warn("Can not delete temp file " + localFile);
    			localFile.deleteOnExit();
        	}                		    		 
		}
		
	}
	

	/**
	 * Forces GET and sends "Basic " plus the Base64 of "username:password". A null name or
	 * password is concatenated as the text "null".
	 */
	private static void login(HttpURLConnection con, String username, String password) throws ProtocolException {
        con.setRequestMethod("GET");
        con.setDoInput(true);
        final byte[] author = (username + ':' + password).getBytes();
        final Base64.Encoder encoder = Base64.getEncoder();
        con.setRequestProperty("Authorization", "Basic " + encoder.encodeToString(author));
	}
	
	/**
	 * Returns the XML snippet that the missing-property exception message shows.
	 */
	private static String getPropertiesExample(){
	  char quote = '\"';
	  return 
	      "\n<properties>\n      " +
	      "<string key=" + quote +MAP_KEY + quote + " value=" + quote + "knmi_hirlam_maps" + quote + "/>\n      " +
	      "<string key=" + quote + EXTENT_KEY +  quote + " value=" + quote + "coordsys = WGS84@xmin=-12.000000@xmax=13.000000@ymin=47" + quote+ "/>\n" +
	      "</properties>\n";
	}
	
	
}
