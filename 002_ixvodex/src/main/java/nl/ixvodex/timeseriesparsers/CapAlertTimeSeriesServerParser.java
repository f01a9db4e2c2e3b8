/*
 * Fetches a CAP alert document over HTTP and passes it to one CapAlertTimeSeriesParser; the
 * XMLStreamReader entry point and setProperties forward to that same parser. A document is parsed
 * only after the server answers 200.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.AutoCloseableWrapper;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CapAlertTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, XmlParser<TimeSeriesContentHandler>, PropertiesConsumer
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * The inner parser keeps per-document state and the geocode name in fields, so properties set
	 * here apply to every later parse and one instance handles one document at a time.
	 */
	private final CapAlertTimeSeriesParser parser = new CapAlertTimeSeriesParser();

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception
	{
		// Resources close in reverse order, even when parsing throws: the XML reader, then the
		// stream, and finally the connection is disconnected.
		try(
			AutoCloseableWrapper<HttpURLConnection> connectionWrapper = AutoCloseableWrapper.autoClose(getHttpURLConnection(url),
				HttpURLConnection::disconnect
			);

			InputStream inputStream = connectionWrapper.get().getInputStream();

			//Parse
			AutoCloseableXMLStreamReader reader = XmlUtils.createStreamReader(inputStream, url.getPath());
		)
		{
			if(log.isDebugEnabled()) log.debug("Reading warnings from " + url.toExternalForm());
			// The URL text serves as the name in the parser's log messages.
			parser.parse(reader, url.toExternalForm(), contentHandler);
		}
	}

	private static HttpURLConnection getHttpURLConnection(URL url) throws IOException
	{
		HttpURLConnection connection;
		if(log.isDebugEnabled()) log.debug("Connecting to " + url.toExternalForm());
		connection = (HttpURLConnection)url.openConnection();
		// getResponseCode sends the request; any other status, including other 2xx codes, throws
		// before the stream is opened.
		if(connection.getResponseCode() != 200)
		{
			throw new IOException("Unexpected server response. Code:" + connection.getResponseCode() + ",  message:" + connection.getResponseMessage());
		}
		return connection;
	}

	@Override
	public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception
	{
		parser.parse(reader, virtualFileName, contentHandler);
	}

	@Override
	public void setProperties(Properties properties)
	{
		parser.setProperties(properties);
	}
}
