/*
 * Reads a feed whose entries link to CAP alerts, collects the href of each entry's link, then
 * fetches and parses each linked alert through CapAlertTimeSeriesServerParser with empty
 * credentials. All URLs are gathered first, so the feed connection and reader are closed before
 * any alert is fetched. A malformed link is logged and skipped, but an exception while fetching or
 * parsing an alert propagates and stops the remaining links.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableWrapper;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CapAlertUrlTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PropertiesConsumer
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Shared by all linked alerts, so properties set here apply to each of them.
	 */
	private final CapAlertTimeSeriesServerParser parser = new CapAlertTimeSeriesServerParser();

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception
	{
		String[] urls;

		try(
				AutoCloseableWrapper<HttpURLConnection> connectionWrapper = AutoCloseableWrapper.autoClose(getHttpURLConnection(url),
						HttpURLConnection::disconnect
				);

				InputStream inputStream = connectionWrapper.get().getInputStream();

				//Parse XML from stream
				AutoCloseableXMLStreamReader reader = XmlUtils.createStreamReader(inputStream, url.getPath())
			)
		{
			UrlParser parser = new UrlParser();
			if( log.isDebugEnabled() ) log.debug("Reading links from " + url.toExternalForm());
			urls = parser.parse(reader);
		}

		// A feed with no usable links only logs and returns without touching the handler.
		if( urls == null || urls.length < 1 )
		{
			log.info("No alert entries present in " + url.toExternalForm());
			return;
		}

		for( String eachUrl : urls )
		{
			URL innerUrl;
			try
			{
				// Links must be absolute, since new URL throws on text with no protocol; such
				// links are logged and skipped.
				innerUrl = new URL(eachUrl);
			}
			catch( MalformedURLException e )
			{
				log.warn(e);
				continue;
			}

			parser.parse(innerUrl, "", "", contentHandler);
		}
	}

	private static HttpURLConnection getHttpURLConnection(URL url) throws IOException
	{
		HttpURLConnection connection;
		if(log.isDebugEnabled()) log.debug("Connecting to " + url.toExternalForm());
		connection = (HttpURLConnection)url.openConnection();
		if(connection.getResponseCode() != 200)
		{
			throw new IOException("Unexpected server response. Code:" + connection.getResponseCode() + ",  message:" + connection.getResponseMessage());
		}
		return connection;
	}

	@Override
	public void setProperties(Properties properties)
	{
		parser.setProperties(properties);
	}

	/**
	 * Pull parser for the feed: the root must be feed, and each entry yields the href of its first
	 * link.
	 */
	public static class UrlParser
	{
		private XMLStreamReader reader = null;

		public String[] parse(XMLStreamReader reader) throws Exception
		{
			this.reader = reader;

			reader.require(XMLStreamConstants.START_DOCUMENT, null, null);
			reader.nextTag();

			reader.require(XMLStreamConstants.START_ELEMENT, null, "feed");
			reader.nextTag();

			ArrayList<String> urls = new ArrayList<>(30);

			int index = 0;
			// The reader either already sits on an entry start tag as feed's first child, or
			// findStartElement scans to the next one. Scanning returns false at the feed end tag
			// or the end of the stream. After parseUrl the reader is inside the entry, so later
			// entries are always reached by scanning.
			while( (reader.isStartElement() && reader.getLocalName().equals("entry")) || findStartElement("entry", "feed") )
			{
				String url = parseUrl(index);
				// Counts every entry, including ones without a usable link, so log messages number
				// entries from 0 in document order.
				index++;

				if( url == null )
				{
					continue;
				}

				urls.add(url);
			}

			return Clasz.strings.newArrayFrom(urls);
		}

		private String parseUrl(int index) throws Exception
		{
			// The scan stays within the entry; when it fails the reader is on the entry end tag.
			if( !findStartElement("link", "entry") )
			{
				log.warn("Cannot found <link> element in entry nr. " + index);
				return null;
			}

			if( reader.getAttributeCount() < 1 )
			{
				log.warn("Cannot found href attribute in <link> element of entry nr. " + index);
				return null;
			}

			// Only the first link is examined, matched by attribute local name; if it has no href,
			// later links in the same entry are not tried.
			for( int i = 0, n = reader.getAttributeCount(); i < n; i++ )
			{
				if( TextUtils.equals(reader.getAttributeName(i).getLocalPart(), "href") )
				{
					return reader.getAttributeValue(i);
				}
			}

			log.error("Cannot found href attribute in <link> element of entry nr. " + index);
			return null;
		}

		private boolean findStartElement(String elementName, String parenElementName) throws XMLStreamException
		{
			// Advances one event at a time, passing over elements of other names, nested or not.
			while( reader.hasNext() )
			{
				int eventType = reader.next();
				if( eventType == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(elementName) )
				{
					return true;
				}

				if( eventType == XMLStreamConstants.END_ELEMENT && parenElementName != null && reader.getLocalName().equals(parenElementName) )
				{
					return false;
				}
			}
			return false;
		}
	}
}
