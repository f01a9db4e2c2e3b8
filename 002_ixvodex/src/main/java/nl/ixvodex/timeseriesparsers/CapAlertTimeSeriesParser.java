/*
 * Reads one CAP alert XML document with a StAX pull reader, walking the expected elements in a
 * fixed order and keeping the sent time, status and message type, plus each info block's response
 * type, urgency, severity, certainty and expiry, in fields. Every geocode whose valueName equals
 * the configured name emits one value to the content handler. The geocode value becomes the
 * location id, the sent time the time and the severity the value, and the other fields go into
 * properties and a comment. parse stores the reader and handler and resets the fields before the
 * walk, so setProperties must run first for a custom geocode name to apply.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CapAlertTimeSeriesParser implements XmlParser<TimeSeriesContentHandler>, PropertiesConsumer
{
	private static final Logger log = LogManager.getLogger();
	//example : 2019-02-19T20:14:45-00:00
	private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.UK, null);

	private XMLStreamReader reader = null;
	private String virtualFileName = null;
	private TimeSeriesContentHandler contentHandler = null;
	/**
	 * The valueName that marks a geocode as the location id; replaced by setProperties and
	 * compared case-sensitively in parseGeoCodes.
	 */
	private String geoCodeValueName = "TargetAreaCode";
	/**
	 * One header reused for every emitted location; only its location id changes before each value
	 * is applied.
	 */
	private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

	/**
	 * Alert and info values read during the walk and copied out by applyFieldsForLocation;
	 * Long.MIN_VALUE and null mean not read yet.
	 */
	private long time = Long.MIN_VALUE;
	private String status = null;
	private String msgType = null;
	private String responseType = null;
	private String urgency = null;
	private String severity = null;
	private String certainty = null;
	private long expires = Long.MIN_VALUE;
	/**
	 * These two flags only feed the warning at the end of parse.
	 */
	private boolean anyLocationFound = false;
	private boolean anyInfoFound = false;

	@Override
	public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler handler) throws Exception
	{
		if(log.isDebugEnabled()) log.debug("Reading " + virtualFileName);

		this.reader = reader;
		this.virtualFileName = virtualFileName;
		this.contentHandler = handler;

		parse();
	}


	private void parse() throws Exception
	{
		// The root must be alert, directly after the document start.
		reader.require(XMLStreamConstants.START_DOCUMENT,null,null);
		reader.nextTag();

		reader.require(XMLStreamConstants.START_ELEMENT,null,"alert");
		reader.nextTag();
		// Clears values left from an earlier document parsed by the same instance.
		clearFields();

		// Each call below must match the document's element order: a required element throws
		// unless the reader is on its start tag, and an optional one is skipped only when it comes
		// next, so moving a call breaks parsing.
		skipElement("identifier");
		skipElement("sender");
		// The sent time becomes the time of every value emitted for this alert.
		time = parseTime(parseElement("sent"));
		status = parseElement("status");
		msgType = parseElement("msgType");
		skipOptionalElement("source");
		skipElement("scope");
		skipOptionalElement("restriction");
		skipOptionalElement("addresses");
		skipOptionalElements("code");
		skipOptionalElement("note");
		skipOptionalElement("references");
		skipOptionalElement("incidents");

		// The reader is now on the first info start tag, or on the alert end tag when there is no
		// info.
		parseInfos();

		reader.require(XMLStreamConstants.END_ELEMENT,null,"alert");
		// next rather than nextTag, because nextTag fails when the following event is END_DOCUMENT
		// rather than a tag.
		reader.next();

		reader.require(XMLStreamConstants.END_DOCUMENT,null,null);

		// Warns only when at least one info was read but no geocode matched, so nothing was
		// emitted.
		if( anyInfoFound && !anyLocationFound  )
		{
			log.warn("{}: no geoCode with valueName '{}' can be found, it is not possible to read locationId from this url" , virtualFileName, geoCodeValueName );
		}
	}

	private void parseInfos() throws Exception
	{
		// Each info overwrites the previous info's fields, so values emitted for an area come from
		// its own enclosing info.
		while(TextUtils.equals(reader.getLocalName(), "info"))
		{
			reader.require(XMLStreamConstants.START_ELEMENT, null, "info");
			reader.nextTag();

			anyInfoFound = true;
			skipOptionalElement("language");
			// At least one category is required; more are optional.
			skipElement("category");
			skipOptionalElements("category");
			skipElement("event");
			// Stays null when absent, which drops responseType from properties and comment.
			responseType = parseOptionalElement("responseType");
			urgency = parseElement("urgency");
			severity = parseElement("severity");
			certainty = parseElement("certainty");
			skipOptionalElement("audience");
			skipOptionalEventCodes();
			skipOptionalElement("effective");
			skipOptionalElement("onset");
			expires = parseTime(parseElement("expires"));
			skipOptionalElement("senderName");
			skipOptionalElement("headline");
			skipOptionalElement("description");
			skipOptionalElement("instruction");
			skipOptionalElement("web");
			skipOptionalElement("contact");
			skipOptionalParameters();

			skipOptionalResources();

			// Areas come last because emitting a value reads the info fields set above.
			parseAreas();

			reader.require(XMLStreamConstants.END_ELEMENT, null, "info");
			reader.nextTag();
		}
	}

	private void parseAreas() throws Exception
	{
		// Inside each area, areaDesc is required, polygons and circles may repeat, and then
		// geocodes may emit values.
		while(TextUtils.equals(reader.getLocalName(), "area"))
		{
			reader.nextTag();
			skipElement("areaDesc");
			skipOptionalElements("polygon");
			skipOptionalElements("circle");
			parseGeoCodes();

			reader.require(XMLStreamConstants.END_ELEMENT, null, "area");
			reader.nextTag();
		}
	}

	private void applyFieldsForLocation(String locationId)
	{
		// Setting this flag suppresses the warning at the end of parse.
		anyLocationFound = true;

		header.setLocationId(locationId);
		contentHandler.setTimeSeriesHeader(header);
		contentHandler.setTime(time);

		// Example: responseType AllClear with severity Minor gives the value "Minor AllClear". The
		// field itself changes, so a second matching geocode in the same info fails the equals
		// check and is not suffixed again.
		if( responseType != null && responseType.equals("AllClear") && severity.equals("Minor") )
		{
			severity = severity + " " + responseType;
		}
		contentHandler.setValue('.', severity);

		Properties.Builder builder = new Properties.Builder()
				.addString("status", status)
				.addString("msgType", msgType);

		// responseType is added only when present; the other keys are always set, with expires as
		// a date-time.
		if( responseType != null )
		{
			builder.addString("responseType", responseType);
		}
		Properties properties = builder
				.addString("urgency", urgency)
				.addString("certainty", certainty)
				.addDateTime("expires", expires)
				.build();

		contentHandler.setProperties(properties);
		contentHandler.setComment(composeComment(status, msgType, responseType, urgency, certainty, expires));

		// Commits the header, time, value, properties and comment set above as one entry, so it
		// must follow all the setters.
		contentHandler.applyCurrentFields();
	}

	private void skipOptionalParameters() throws Exception
	{
		// Each parameter must hold a valueName and then a value, both text-only; anything else
		// throws.
		while(TextUtils.equals(reader.getLocalName(), "parameter"))
		{
			reader.require(XMLStreamConstants.START_ELEMENT, null, "parameter");
			reader.nextTag();

			skipElement("valueName");
			skipElement("value");

			reader.require(XMLStreamConstants.END_ELEMENT, null, "parameter");
			reader.nextTag();
		}
	}

	private void skipOptionalEventCodes() throws Exception
	{
		while(TextUtils.equals(reader.getLocalName(), "eventCode"))
		{
			// Steps to valueName and, after the value, past the closing eventCode tag without
			// checking its name.
			reader.nextTag();

			skipElement("valueName");
			skipElement("value");
			reader.nextTag();
		}
	}

	private void skipOptionalResources() throws Exception
	{
		while(TextUtils.equals(reader.getLocalName(), "resource"))
		{
			// resourceDesc and mimeType are required in each resource; size, uri and digest are
			// optional.
			reader.require(XMLStreamConstants.START_ELEMENT, null, "resource");
			reader.nextTag();

			skipElement("resourceDesc");
			skipElement("mimeType");
			skipOptionalElement("size");
			skipOptionalElement("uri");
			skipOptionalElement("digest");

			reader.require(XMLStreamConstants.END_ELEMENT, null, "resource");
			reader.nextTag();
		}
	}

	/**
	 * One line per field, joined with newlines; e.g. status Actual, msgType Alert and no
	 * responseType give five lines from "status: Actual" to "expires: " plus the DateUtils text.
	 */
	private static String composeComment(String status, String msgType, String responseType,  String urgency, String certainty, long expires)
	{
		List<String> lines = new ArrayList<>(5);
		lines.add("status: " + status);
		lines.add("msgType: " + msgType);
		if(responseType != null)
		{
			lines.add( "responseType:" + responseType);
		}
		lines.add("urgency: " + urgency);
		lines.add("certainty: " + certainty);
		lines.add("expires: " + DateUtils.toString(expires));
		return TextUtils.join(lines, '\n');
	}

	/**
	 * getElementText throws if the element has child elements; on success the reader ends on the
	 * next start or end tag.
	 */
	private String parseElement(String elementName) throws Exception
	{
		if(reader.getEventType() == XMLStreamConstants.START_ELEMENT && TextUtils.equals(reader.getLocalName(), elementName))
		{
			String value = reader.getElementText();
			reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
			reader.nextTag();
			return value;
		}
		else
		{
			throw new Exception("Element " + elementName + " not found !");
		}
	}

	/**
	 * Returns null and leaves the reader in place when the element is not next.
	 */
	private String parseOptionalElement(String elementName) throws Exception
	{
		if( reader.getEventType() == XMLStreamConstants.START_ELEMENT && TextUtils.equals(reader.getLocalName(), elementName) )
		{
			String value = reader.getElementText();
			reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
			reader.nextTag();
			return value;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same checks and reader movement as parseElement, discarding the text.
	 */
	private void skipElement(String elementName) throws Exception
	{
		if(reader.getEventType() == XMLStreamConstants.START_ELEMENT && TextUtils.equals(reader.getLocalName(), elementName))
		{
			reader.getElementText();
			reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
			reader.nextTag();
		}
		else
		{
			throw new Exception("Element " + elementName + " not found !");
		}

	}

	private void skipOptionalElement(String elementName) throws Exception
	{
		if( reader.getEventType() != XMLStreamConstants.START_ELEMENT )
		{
			return;
		}
		if( !TextUtils.equals(reader.getLocalName(), elementName) )
		{
			return;
		}
		reader.getElementText();
		reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
		reader.nextTag();
	}

	/**
	 * Consumes zero or more consecutive elements with this name.
	 */
	private void skipOptionalElements(String elementName) throws Exception
	{
		while(reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(elementName))
		{
			reader.require(XMLStreamConstants.START_ELEMENT, null, elementName);
			reader.getElementText();
			reader.require(XMLStreamConstants.END_ELEMENT, null, elementName);
			reader.nextTag();
		}
	}

	private void parseGeoCodes() throws Exception
	{
		while(reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("geocode"))
		{
			reader.require(XMLStreamConstants.START_ELEMENT, null, "geocode");
			reader.nextTag();

			String valueName = parseElement("valueName");
			String value = parseElement("value");
			// Geocodes with other names are read and ignored; each matching one emits its own
			// value, so one area can yield several locations.
			if( valueName.equals(geoCodeValueName) )
			{
				applyFieldsForLocation(value);
			}

			reader.require(XMLStreamConstants.END_ELEMENT, null, "geocode");
			reader.nextTag();
		}
	}

	private long parseTime(String text) throws Exception
	{
		// The first 19 characters hold date and time, so 24 leaves at least five for the offset;
		// e.g. a value ending "+01:00" gives substring(19) = "+01:00", which picks the zone.
		if( text.length() < 24 )
		{
			throw new Exception("Wrong time format in <sent> element. Read:" + text + ",  expected(an example):2019-02-19T20:33:42-00:00");
		}

		// the offset after the seconds part determines the time zone
		String timeZoneText = text.substring(19);
		int timeZoneOffset = TimeZoneUtils.parseRawTimeZoneOffset(timeZoneText);
		TimeZone timeZone = TimeZoneUtils.getTimeZone(timeZoneOffset);

		// A new format per call means the date-time is read in the alert's own zone rather than
		// GMT.
		FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", timeZone, Locale.UK, this.dateFormat);
		return dateFormat.parseToMillis(text);
	}

	private void clearFields()
	{
		time = Long.MIN_VALUE;
		status = null;
		msgType = null;
		responseType = null;
		urgency = null;
		severity = null;
		certainty = null;
		expires = Long.MIN_VALUE;
		anyLocationFound = false;
		anyInfoFound = false;
	}

	public void setProperties(Properties properties)
	{
		// A missing key falls back to TargetAreaCode; the name is used while geocodes are parsed,
		// so it affects later parses.
		geoCodeValueName = properties.getString("geoCodeValueName", "TargetAreaCode");
	}
}
