/*
 * Imports hydrological time series from a SOAP web service by posting one XML request per
 * parameter and location batch, then feeding the returned XML to a time series content handler.
 * The setter methods supply properties, period, headers and timeout before parse is called. parse
 * derives the distinct parameter and location ids from the headers and builds one connection
 * template. For each request, getMessage fills a string template, the request is sent, and a
 * successful body goes to handleResponse, which cuts out the result element and passes it to a
 * separate XML parser together with the shared content handler.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.commons.collections4.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ONSXmlServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer {

	private static final Logger log = LogManager.getLogger();
	/**
	 * Day-first date pattern used for the start and end elements. parse replaces its time zone
	 * with the handler's default before any message is built, so the GMT given here only holds
	 * until then.
	 */
	private final FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy", TimeZoneUtils.GMT, Locale.US, null);

	private Period period = null;
	private TimeSeriesContentHandler timeSeriesContentHandler = null;
	private TimeSeriesHeader[] timeSeriesHeaders = null;
	/**
	 * The connect timeout stays at two seconds; setConnectionTimeout changes only readTimeout.
	 */
	private static final int connectionTimeout = 2 * 1000;
	private int readTimeout = 10 * 1000;
	/**
	 * Zero sends all locations in one request; a positive value splits the distinct location ids
	 * into lists of at most that size.
	 */
	private int locationBatchSize = 0;
	private String qualidadeDado = null;
	/**
	 * True selects the hydrological quantities template and SOAPAction; false selects the observed
	 * precipitation ones.
	 */
	private boolean grandezas = true;
	/**
	 * Optional value used only by the precipitation template; when it is null its placeholder is
	 * removed.
	 */
	private String furoTemporal = null;

	private boolean logResponseForDebugging = false;

	/**
	 * The capitalised words are placeholders that getMessage swaps by plain text replacement.
	 * LOCATION_IDs receives one string element per location, already indented and ending in a
	 * newline. The request asks for page 1 with up to 1000 records.
	 */
	private static final String soapMessageGrandezasHidrologicas =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v1=\"http://ons.org.br/Hidrologia/v1\">\n" +
					"	<soapenv:Header/>\n" +
					"	<soapenv:Body>\n" +
					"		      <v1:GrandezasHidrologicas>\n" +
					"			<v1:Pagina>1</v1:Pagina>\n" +
					"			<v1:Quantidade>1000</v1:Quantidade>\n" +
					"			<v1:IdPostoReservatorio>\n" +
					"LOCATION_IDs\t\t\t</v1:IdPostoReservatorio>\n" +
					"			<v1:Grandeza>PARAMETER_ID</v1:Grandeza>\n" +
					"			<v1:DataInicioMedicao>START_TIME</v1:DataInicioMedicao>\n" +
					"			<v1:DataFimMedicao>END_TIME</v1:DataFimMedicao>\n" +
					"			<v1:QualidadeDado>\n" +
					"				<v1:string>QD</v1:string>\n" +
					"			</v1:QualidadeDado>\n" +
					"			<v1:AgregacaoTemporal>TIMESTEP</v1:AgregacaoTemporal>\n" +
					"		</v1:GrandezasHidrologicas>\n" +
					"		</soapenv:Body>\n" +
					"	</soapenv:Envelope>";

	/**
	 * Precipitation variant: it has no parameter element, so the parameter id is not sent,
	 * although it is still passed to the response parser. It asks for up to 100 records and has an
	 * extra FUROTEMPORAL slot for the optional element.
	 */
	private static final String soapMessagePreciptacaoObservada =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v1=\"http://ons.org.br/Hidrologia/v1\">\n" +
					"   <soapenv:Header/>\n" +
					"   <soapenv:Body>\n" +
					"      <v1:PreciptacaoObservada>\n" +
					"         <v1:Pagina>1</v1:Pagina>\n" +
					"         <v1:Quantidade>100</v1:Quantidade>\n" +
					"         <v1:IdEstacaometeo> \n" +
					"LOCATION_IDs         </v1:IdEstacaometeo>\n" +
					"         <v1:dataInicioMedicao>START_TIME</v1:dataInicioMedicao>\n" +
					"         <v1:dataFimMedicao>END_TIME</v1:dataFimMedicao>\n" +
					"         <v1:QualidadeDado>\n" +
					"            <v1:string>QD</v1:string>\n" +
					"         </v1:QualidadeDado>\n" +
					"         <v1:AgregacaoTemporal>TIMESTEP</v1:AgregacaoTemporal>\n" +
					"FUROTEMPORAL      </v1:PreciptacaoObservada>\n" +
					"   </soapenv:Body>\n" +
					"</soapenv:Envelope>";

	@Override
	public void setProperties(Properties properties) {
		// QD is required, and the check runs when properties are set, so a missing value fails
		// configuration before any request is made.
		if (properties.getString("QD", null) == null)
			throw new IllegalArgumentException("Cannot import data from ONSWebService. Reason: property QD must be configured.");

		qualidadeDado = properties.getString("QD");
		grandezas = properties.getBool("addParamToRequest", true);
		furoTemporal = properties.getString("furoTemporal", null);
		locationBatchSize = properties.getInt("locationBatchSize", 0);
		logResponseForDebugging = properties.getBool("logResponseForDebugging", false);
	}

	@Override
	public void setPeriod(Period period) {
		this.period = period;
	}

	@Override
	public void setBackupServerUrls(URL[] backupServerUrls) {
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		// The value given as connection timeout is stored as the read timeout of every request;
		// the connect timeout remains the constant.
		this.readTimeout = connectionTimeout;
	}

	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
		this.timeSeriesHeaders = ObjectUtils.unsafe(timeSeriesHeaders);
	}

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
		timeSeriesContentHandler = contentHandler;
		// This must run before getMessage formats dates, so the request dates are expressed in the
		// handler's time zone.
		dateFormat.setTimeZone(contentHandler.getDefaultTimeZone());

		// setTimeSeriesHeaders and setPeriod must have been called first. An empty header array or
		// a zero-length period returns without contacting the server.
		if (timeSeriesHeaders.length < 1) {
			log.debug("No time series headers are found for ONSSoap import.");
			return;
		}

		if (period.getDuration() < 1) {
			log.debug("No time period found for ONSSoap  import.");
			return;
		}

		// Parameters form a set, so their order is unspecified; locations keep first-occurrence
		// order without duplicates. Example: headers (P1,A), (P1,B), (P2,A) give parameters
		// {P1,P2} and locations [A,B], so with batch size 0 two requests are sent.
		Set<String> parameterIds = Arrays.stream(timeSeriesHeaders).map(TimeSeriesHeader::getParameterId).collect(Collectors.toSet());
		List<String> locationIds = Arrays.stream(timeSeriesHeaders).map(TimeSeriesHeader::getLocationId).distinct().collect(Collectors.toList());

		// The last list may be shorter: five locations with batch size 2 give [[a,b],[c,d],[e]].
		List<List<String>> locationIdBatches = ListUtils.partition(locationIds, locationBatchSize == 0 ? locationIds.size() : locationBatchSize);

		// The builder is reused for every request; only Content-Length is reset before each build.
		ConnectionInformation.Builder connectionInformationBuilder = getConnectionInformation(url);

		for (String parameterId : parameterIds) {
			for (List<String> subList : locationIdBatches) {
				String soapMessage = getMessage(parameterId, subList.stream().map(locationId -> "\t\t\t\t<v1:string>" + locationId + "</v1:string>\t\t\n").collect(Collectors.joining("")));

				log.debug(String.format("Importing parameter %s", parameterId));
				connectionInformationBuilder.requestHeader("Content-Length", Integer.toString(soapMessage.length()));

				HttpURLConnection httpURLConnection = ServerParserUtil.getHttpURLConnection(ServerParserUtil.RequestMethod.POST, connectionInformationBuilder.build());
				ServerParserUtil.writeMessageToOutputStream(httpURLConnection, soapMessage);

				InputStream inputStream = null;
				try {
					// A status below 300 counts as success, and the whole body is read as UTF-8
					// before it is inspected.
					if (httpURLConnection.getResponseCode() < 300) {
						inputStream = httpURLConnection.getInputStream();
						String response = IOUtils.readText(inputStream, "soap.response", StandardCharsets.UTF_8);
						if (logResponseForDebugging)
							log.debug("This is the response received importing parameter %s, qualifier id %s, locations :%s \n %s", parameterId, qualidadeDado, String.join(", ", subList), response);

						// A zero record count is treated as no data, and parsing is skipped.
						if (response.contains("<Quantidade>0</Quantidade>"))
							log.debug(String.format("No data for parameter %s and qualifier %s", parameterId, qualidadeDado));
						else
							handleResponse(response, parameterId);
					} else {
						// For an error status the error stream may be null. Either way the error
						// is only logged and the loop continues with the next batch.
						inputStream = httpURLConnection.getErrorStream();
						log.debug(String.format("Error encountered while importing parameter %s, qualifier id %s, locations :%s", parameterId, qualidadeDado, String.join(", ", subList)));

						if (inputStream == null) {
							log.warn("Error importing ONSSoap data. Response code: %s, Error response was thrown without any content", httpURLConnection.getResponseCode());
						} else {
							String errorMessage = IOUtils.readText(inputStream, "soap.response");
							log.debug(String.format("Error encountered while importing parameter %s, qualifier id %s, locations :%s", parameterId, qualidadeDado, String.join(", ", subList)));
							log.warn("Error importing ONSSoap data. Response code: %s, error message: %s", httpURLConnection.getResponseCode(), errorMessage);
						}
					}
				} catch (IOException e) {
					// A timeout rethrows and ends the whole import, while other I/O errors are
					// logged and the next batch is tried. Any other exception, including parser
					// failures that handleResponse rewraps, is wrapped with the batch's location
					// ids and ends the import.
					if (e instanceof SocketTimeoutException) {
						throw e;
					} else {
						log.warn("Error connecting to endpoint %s", e);
					}
				} catch (Exception e) {
					throw new Exception("Error importing ONSSoap data for locations " + String.join(", ", subList), e);
				} finally {
					// Closes whichever stream was opened, success or error stream, in every
					// outcome.
					if (inputStream != null)
						inputStream.close();
				}
			}
		}
	}

	/**
	 * Headers shared by all requests. The SOAPAction follows grandezas, just as the template
	 * choice in getMessage does, so the two stay matched.
	 */
	private ConnectionInformation.Builder getConnectionInformation(URL url) {
		ConnectionInformation.Builder builder = ConnectionInformation.builder()
				.readTimeOut(readTimeout)
				.connectionTimeOut(connectionTimeout)
				.url(url)
				.doOutput(true)
				.requestHeader("charset", "utf-8")
				.requestHeader("Content-type", "text/xml");

		if (grandezas)
			builder.requestHeader("SOAPAction", "http://ons.org.br/Hidrologia/v1/GrandezasHidrologicas");
		else
			builder.requestHeader("SOAPAction", "http://ons.org.br/Hidrologia/v1/PreciptacaoObservada");

		return builder;
	}

	private String getMessage(String parameterId, String locationIds) {
		String timeStep;
		// The first header's time step decides the aggregation code for every request: exactly one
		// hour gives HO, and any other step gives DI.
		if (timeSeriesHeaders[0].getTimeStep().getStepMillis() == TimeUnit.HOURS.toMillis(1)) {
			timeStep = "HO";
		} else {
			timeStep = "DI";
		}

		String soapMessage;
		if (grandezas)
			//insert parameter and location into envelope
			soapMessage = soapMessageGrandezasHidrologicas
					.replace("START_TIME", dateFormat.format(period.getStartTime()))
					.replace("PARAMETER_ID", parameterId)
					.replace("LOCATION_IDs", locationIds)
					.replace("QD", qualidadeDado)
					.replace("TIMESTEP", timeStep)
					.replace("END_TIME", dateFormat.format(period.getEndTime()));
		else {
			String request = soapMessagePreciptacaoObservada
					.replace("START_TIME", dateFormat.format(period.getStartTime()))
					.replace("LOCATION_IDs", locationIds)
					.replace("QD", qualidadeDado)
					.replace("TIMESTEP", timeStep)
					.replace("END_TIME", dateFormat.format(period.getEndTime()));
			// Without furoTemporal the placeholder becomes empty; otherwise it becomes one element
			// ending in a newline, placed just before the closing operation tag.
			if (furoTemporal == null)
				soapMessage = request.replace("FUROTEMPORAL", "");
			else
				soapMessage = request.replace("FUROTEMPORAL", "<v1:FuroTemporal>" + furoTemporal + "</v1:FuroTemporal>\n");
		}

		return soapMessage;
	}

	private void handleResponse(String response, String parameterId) throws Exception {
		// The response is searched as text. The fragment handed to the parser starts at the
		// opening result tag and ends just before its closing tag.
		if (response.contains("<GrandezasHidrologicasResult")) {
			response = response.substring(response.indexOf("<GrandezasHidrologicasResult"));
			String parsableString = response.substring(0, response.indexOf("</GrandezasHidrologicasResult>"));
			try {
				// Values go to the content handler captured in parse. An IOException is rethrown
				// as a plain Exception, which parse then wraps with the location ids.
				IOUtils.parse(new ByteArrayInputStream(parsableString.getBytes()), "soap.response", new ONSXmlParser(parameterId, grandezas), timeSeriesContentHandler);
			} catch (IOException e) {
				throw new Exception(e.getMessage(), e);
			}
		} else if (response.contains("<PreciptacaoObservadaResult")) {
			response = response.substring(response.indexOf("<PreciptacaoObservadaResult"));
			String parsableString = response.substring(0, response.indexOf("</PreciptacaoObservadaResult>"));
			try {
				IOUtils.parse(new ByteArrayInputStream(parsableString.getBytes()), "soap.response", new ONSXmlParser(parameterId, grandezas), timeSeriesContentHandler);
			} catch (IOException e) {
				throw new Exception(e.getMessage(), e);
			}
		} else {
			// If neither result element is present, the text between the Reason tags is logged and
			// nothing is imported; ten is the length of the opening tag. If there is no Reason
			// element, the substring call throws, and parse wraps the error.
			String reason = response.substring(response.indexOf("<s:Reason>") + 10, response.indexOf("</s:Reason>"));
			log.warn("Could not import data from UyUteConventional import. Reason: " + reason);
		}
	}
}
