/*
 * Imports groundwater time series from a SOAP web service: for each requested header it builds a
 * request, calls the endpoint and passes the returned dated values to a time series content
 * handler. The caller must supply headers and a period through the two setters before calling
 * parse, which picks the namespace and date pattern from the URL path and then loops over the
 * headers. For each header, createMessage and createGroundWaterMessage store the operation, well,
 * tube and qualifiers in fields that handleResponse and createHeader read afterwards, so a request
 * and its response are handled one after the other. Fault responses and per-header exceptions are
 * logged, and the loop moves on to the next header.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as a server parser that also receives its headers and import period by callback, and it
 * keeps per-request state in fields, so a single instance handles one parse at a time.
 */
public class DinoServiceTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer {
    private static final Logger log = Logger.getLogger(DinoServiceTimeSeriesParser.class);

    /**
     * Holds the default namespace, which loadVersionInfo overwrites at the start of each parse.
     * The request operation element is created in this namespace.
     */
    private String targeNameSpace="http://v10.ws.gws.dino.tno.nl/";
    /**
     * Prefix bound to the namespace on the operation element of every request.
     */
    private static String prefix = "ws";
    /**
     * Stays null until loadVersionInfo runs, and is used both to format request dates and to parse
     * response dates.
     */
    private DateFormat sweCellDateFormat;

    /**
     * Chooses the namespace and date pattern from the URL path: the first branch runs only when
     * "gws-v10" occurs after the first character of the path. Non-lenient parsing makes
     * out-of-range fields such as month 13 throw ParseException instead of rolling over.
     */
    private void loadVersionInfo(String url) {
		if (url.indexOf("gws-v10")>0) {
            targeNameSpace = "http://v10.ws.gws.dino.tno.nl/";
            sweCellDateFormat = new SimpleDateFormat("yyyy-MM-dd'+'HH:mm");
        } else {
            sweCellDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            targeNameSpace = "http://v11.ws.gws.dino.tno.nl/";
        }
        sweCellDateFormat.setLenient(false);
    }

    /**
     * These names are sent as the UNIT text and stored as the first qualifier of each produced
     * header.
     */
    public enum GROUNDWATER_UNIT {
        SFL, NAP, MP
    }

    /**
     * These names are matched against the local names of child elements in statistics response
     * records.
     */
    public enum STATISTICAL_PARAM {
        LEVEL,
        MAX_LEVEL, MIN_LEVEL, STD_LEVEL, MEAN_LEVEL, MEDIAN_LEVEL, P10_LEVEL, P25_LEVEL, P75_LEVEL, P90_LEVEL
    }

    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    private Period period;
    /**
     * A shared calendar that parse seeds to the period start. parseSweMonthDay changes it in
     * place, so any year roll it applies carries into later calls.
     */
    private Calendar instance = Calendar.getInstance();

    private String currentNitg;
    private String currentTube;
    private String currentOperation;
    private String currentUnitQualifier;
    private String currentParameterQualifier;
    private TimeSeriesHeader[] headers = null;
    private MessageFactory factory;

    /**
     * Synchronized on this because SimpleDateFormat keeps mutable state while it parses.
     */
    private synchronized Date parseSweDate(String date) throws ParseException {
        return sweCellDateFormat.parse(date);
    }

    /**
     * Turns a month and day without a year into a date inside the import period. The year and time
     * of day come from the shared calendar, and at most one roll of a single year is applied.
     * Example: for a period from 2010-11-01 to 2011-03-01 with the calendar seeded at 2010-11-01,
     * month "1" and day "15" first give 2010-02-15, which falls before the start, so the year is
     * rolled to 2011 and 2011-02-15 is returned.
     */
    private Date parseSweMonthDay(String monthValue, String dayOfMonth) {
        instance.set(Calendar.MONTH, Integer.parseInt(monthValue)); // Java month is 0-based
        instance.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayOfMonth));
        Date time = instance.getTime();
        long timeMillis = time.getTime();
        if (timeMillis > period.getEndTime()) {
            instance.roll(Calendar.YEAR, -1);
        } else if (timeMillis < period.getStartTime()) {
            instance.roll(Calendar.YEAR, 1);
        } else {
            return time;
        }
        return instance.getTime();
    }

    private synchronized String formatSweDate(Date date) {
        return sweCellDateFormat.format(date);
    }

    /**
     * Splits at the first '-', so "12AB-3-1" gives "12AB", and an id without '-' is rejected.
     */
    private String getNitgFromLocationId(String locationId) {
        int index = locationId.indexOf('-');
        if (index < 0)
            throw new IllegalArgumentException("Invalid location id: " + locationId + "! Location must have following format: <NITGID> + '-' + <TUBEID>");
        return locationId.substring(0, index);
    }

    /**
     * Takes everything after the first '-', so "12AB-3-1" gives tube "3-1".
     */
    private String getTubeFromLocationId(String locationId) {
        int index = locationId.indexOf('-');
        if (index < 0)
            throw new IllegalArgumentException("Invalid location id: " + locationId + "! Location must have following format: <NITGID> + '-' + <TUBEID>");
        return locationId.substring(index + 1);
    }

    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = timeSeriesHeaders;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    /**
     * loadVersionInfo must run before the time zone is set, because it creates the date format.
     * The header and period checks throw before any request is sent, and headers must not be null
     * at that point.
     */
    public void parse(URL url, String username, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        loadVersionInfo(url.getPath());
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection connection = soapConnectionFactory.createConnection();
        if (log.isDebugEnabled())
            log.debug("Swe2 parsing started on url " + url);
        long start = System.currentTimeMillis();
        this.timeSeriesContentHandler = timeSeriesContentHandler;
        TimeZone defaultTimeZone = timeSeriesContentHandler.getDefaultTimeZone();
        sweCellDateFormat.setTimeZone(defaultTimeZone);
        factory = MessageFactory.newInstance();
        if(headers.length <= 0)
            throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");

        if (period == null)
            throw new Exception("No period defined for import!");
        // Seeding the calendar with the period start gives parseSweMonthDay its starting year and
        // time of day.
        instance.setTimeZone(defaultTimeZone);
        instance.setTimeInMillis(period.getStartTime());
        // Opens each connection through a handler that sets 10-second connect and read timeouts,
        // so one unresponsive call cannot stall the whole import.
        URL endpoint = new URL(null, url.toExternalForm(), new URLStreamHandler() {
            protected URLConnection openConnection(URL url) throws IOException {
                URL clone_url = new URL(url.toString());
                HttpURLConnection clone_urlconnection = (HttpURLConnection) clone_url.openConnection();
                clone_urlconnection.setConnectTimeout(10000);
                clone_urlconnection.setReadTimeout(10000);
                return (clone_urlconnection);
            }
        });
        // Each header becomes one SOAP call. Any exception, including an unsupported operation or
        // a malformed location id, is logged and the loop continues with the next header.
        for (TimeSeriesHeader header : headers) {
            try {
                SOAPMessage message = createMessage(header);
                if(log.isDebugEnabled())
                    log.debug(convertToString(message));
                SOAPMessage response = connection.call(message, endpoint);
                if(log.isDebugEnabled())
                    log.debug(convertToString(response));
                if (containsFault(response))
                    log.warn(retrieveErrorMessage(response));
                else {
                    handleResponse(response);
                }
            }
            catch (Exception e) {
                log.warn("Error importing timeseries from Dino Web Service : operation " + header.getParameterId() + " and location " + header.getLocationId(), e);
            }
        }
        connection.close();
        if (log.isDebugEnabled())
            log.debug("Swe2 parsing on url " + url + " succeeded in " + (System.currentTimeMillis() - start) + " milliseconds");
    }

    /**
     * Builds a text line for each detail entry named "foutMeldingen", reading the code,
     * description and detail from the first three children of that entry's first child, joined by
     * spaces. If there is no such entry, only the prefix is returned.
     */
    private String retrieveErrorMessage(SOAPMessage response) throws SOAPException {
        SOAPPart soapPart = response.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody body = soapEnvelope.getBody();
        SOAPFault fault = body.getFault();
        Iterator entries = fault.getDetail().getDetailEntries();
        StringBuffer errorMessage = new StringBuffer("DinoServiceTimeSeriesParser: ");
        while (entries.hasNext()) {
            Node faultElement = (Node) entries.next();
            if (faultElement.getLocalName().equals("foutMeldingen")) {
                Node error = faultElement.getFirstChild();
                Node code = error.getFirstChild();
                Node description = code.getNextSibling();
                Node detail = description.getNextSibling();
                errorMessage.append(code.getFirstChild().getNodeValue());
                errorMessage.append(' ');
                errorMessage.append(description.getFirstChild().getNodeValue());
                errorMessage.append(' ');
                errorMessage.append(detail.getFirstChild().getNodeValue());
                errorMessage.append('\n');
            }
        }
        return errorMessage.toString();
    }

    /**
     * Dispatches on the operation that createMessage stored for the same header, so it must not be
     * called before that header's request has been built.
     */
    private void handleResponse(SOAPMessage response) throws SOAPException {
        if (currentOperation.equals("findMeetreeks"))
            handleGroundWaterLevelsResponse(response);
        else if (currentOperation.equals("findGrondwaterStatistiek"))
            handleGroundWaterStatisticsResponse(response);
        else throw new UnsupportedOperationException("Unsupported operations type " + currentOperation);
    }

    /**
     * Serializes the message with an identity transformer for debug logging. It returns null after
     * logging when serialization fails.
     */
    private String convertToString(SOAPMessage message) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Source sourceContent = message.getSOAPPart().getContent();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(sourceContent, result);
            writer.flush();
            return writer.toString();
        } catch (TransformerConfigurationException e) {
            log.error(e.getMessage(), e);
        } catch (SOAPException e) {
            log.error(e.getMessage(), e);
        } catch (TransformerException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Detects a fault from the local name of the body's first child. If the body cannot be read,
     * the response is treated as a fault and is not parsed.
     */
    private boolean containsFault(SOAPMessage response) {
        try {
            SOAPBody body = response.getSOAPPart().getEnvelope().getBody();
            return body.getFirstChild().getLocalName().equals("Fault");
        } catch (SOAPException e) {
            log.error(e.getMessage(), e);
        }
        return true;
    }

    /**
     * The first child of the response element holds the well and tube numbers and the records. A
     * well or tube mismatch stops processing of the whole response, but values applied before the
     * mismatch remain with the handler. A record whose date, statistic or value cannot be read is
     * skipped.
     */
    private void handleGroundWaterStatisticsResponse(SOAPMessage response) throws SOAPException {
        SOAPPart soapPart = response.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody body = soapEnvelope.getBody();
        TimeSeriesHeader header = createHeader();
        // The header has to be set on the handler before any time or value is applied.
        timeSeriesContentHandler.setTimeSeriesHeader(header);

        Node findGrondwaterStatistiekResponseNode = body.getFirstChild();
        Node groundWaterStatsNode = findGrondwaterStatistiekResponseNode.getFirstChild();
        NodeList statsNodes = groundWaterStatsNode.getChildNodes();
        for (int i = 0; i < statsNodes.getLength(); i++) {
            Node aStatsNode = statsNodes.item(i);
            // check for NITG nr
            if (aStatsNode.getNodeName().equals("WELL_NITG_NR")) {
                String wellNitgNr = aStatsNode.getTextContent();
                if (!wellNitgNr.equals(currentNitg)) {
                    log.error(String.format("Expected GrondwaterStatistieken for WELL_NITG_NR %s, but found %s", currentNitg, wellNitgNr));
                    return;
                }
            }
            // check for TUBE nr
            else if (aStatsNode.getNodeName().equals("WELL_TUBE_NR")) {
                String wellTube = aStatsNode.getTextContent();
                if (!wellTube.equals(currentTube)) {
                    log.error(String.format("Expected GrondwaterStatistieken for WELL_TUBE_NR %s, but found %s", currentTube, wellTube));
                    return;
                }
            }
            // check for Date/Month
            else {
                // A record is dated either by a full DATE child or by a MONTH child followed
                // directly by DAY_OF_MONTH, and the second form is placed into the period by
                // parseSweMonthDay.
                Node dateNode = aStatsNode.getFirstChild();
                if (dateNode.getNodeName().equals("DATE")) {
                    Node dateValueNode = dateNode.getFirstChild();
                    try {
                        Date date = parseSweDate(dateValueNode.getNodeValue());
                        timeSeriesContentHandler.setTime(date.getTime());
                    } catch (ParseException e) {
                        log.warn("Error parsing date " + dateValueNode.getNodeValue());
                        continue;
                    }
                } else if (dateNode.getNodeName().equals("MONTH")) {
                    Node monthValueNode = dateNode.getFirstChild();
                    Node dayNode = aStatsNode.getChildNodes().item(1);
                    if (!dayNode.getNodeName().equals("DAY_OF_MONTH")) {
                        log.error(String.format("Expected DAY_OF_MONTH value, but found %s", dayNode.getNodeName()));
                        continue;
                    }
                    Node dayValueNode = dayNode.getFirstChild();
                    Date date = parseSweMonthDay(monthValueNode.getNodeValue(), dayValueNode.getNodeValue());
                    timeSeriesContentHandler.setTime(date.getTime());
                }
                // Looks for the child whose local name equals the requested statistic, for example
                // MEAN_LEVEL. If the qualifier is null, no child matches and each record is logged
                // and skipped.
                NodeList availableStats = aStatsNode.getChildNodes();
                Node statNode = null;
                for (int j = 0; j < availableStats.getLength(); j++) {
                    Node aStat = availableStats.item(j);
                    if (aStat.getLocalName().equals(currentParameterQualifier)) {
                        statNode = aStat;
                        break;
                    }
                }
                if (statNode == null) {
                    log.warn("Could not find statistics " + currentParameterQualifier + " for location " + currentNitg + '-' + currentTube);
                    continue;
                }
                Node statValueNode = statNode.getFirstChild();
                try {
                    timeSeriesContentHandler.setValue(Float.parseFloat(statValueNode.getNodeValue()));
                } catch (NumberFormatException e) {
                    log.warn("Error parsing level " + statValueNode.getNodeValue());
                    continue;
                }
                // Only runs once both a time and a value have been set for this record.
                timeSeriesContentHandler.applyCurrentFields();
            }

        }
    }

    /**
     * Each record's first child holds the date and its next sibling holds the level. A record with
     * an unparsable date or level is skipped with a warning, while a well or tube mismatch ends
     * processing of the whole response.
     */
    private void handleGroundWaterLevelsResponse(SOAPMessage response) throws SOAPException {
        SOAPPart soapPart = response.getSOAPPart();
        SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
        SOAPBody body = soapEnvelope.getBody();
        TimeSeriesHeader header = createHeader();
        timeSeriesContentHandler.setTimeSeriesHeader(header);

        Node findMeetreeksResponseNode = body.getFirstChild();
        Node groundWaterLevelsNode = findMeetreeksResponseNode.getFirstChild();
        NodeList levelsNodes = groundWaterLevelsNode.getChildNodes();
        for (int i = 0; i < levelsNodes.getLength(); i++) {
            Node aLevelsNode = levelsNodes.item(i);
            // check for NITG nr
            if (aLevelsNode.getNodeName().equals("WELL_NITG_NR")) {
                String wellNitgNr = aLevelsNode.getTextContent();
                if (!wellNitgNr.equals(currentNitg)) {
                    log.error(String.format("Expected GrondwaterStand for WELL_NITG_NR %s, but found %s", currentNitg, wellNitgNr));
                    return;
                }
            }
            // check for TUBE nr
            else if (aLevelsNode.getNodeName().equals("WELL_TUBE_NR")) {
                String wellTube = aLevelsNode.getTextContent();
                if (!wellTube.equals(currentTube)) {
                    log.error(String.format("Expected GrondwaterStand for WELL_TUBE_NR %s, but found %s", currentTube, wellTube));
                    return;
                }
            }
            // check for DateTime
            else {
                Node dateNode = aLevelsNode.getFirstChild();
                Node dateValueNode = dateNode.getFirstChild();
                try {
                    Date date = parseSweDate(dateValueNode.getNodeValue());
                    timeSeriesContentHandler.setTime(date.getTime());
                } catch (ParseException e) {
                    log.warn("Error parsing date " + dateValueNode.getNodeValue());
                    continue;
                }
                Node levelNode = dateNode.getNextSibling();
                Node levelValueNode = levelNode.getFirstChild();
                try {
                    timeSeriesContentHandler.setValue(Float.parseFloat(levelValueNode.getNodeValue()));
                } catch (NumberFormatException e) {
                    log.warn("Error parsing level " + levelValueNode.getNodeValue());
                    continue;
                }
                timeSeriesContentHandler.applyCurrentFields();
            }
        }
    }

    /**
     * The second qualifier is null for level series, because createMessage clears it for the
     * findMeetreeks operation.
     */
    private TimeSeriesHeader createHeader() {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(currentOperation);
        header.setLocationId(currentNitg + '-' + currentTube);
        header.setQualifierIds(new String[]{currentUnitQualifier, currentParameterQualifier});
        return header;
    }

    /**
     * Records the operation and statistic for this header before the request is built. Any other
     * operation throws, and the parse loop catches and logs that.
     */
    private SOAPMessage createMessage(TimeSeriesHeader header) throws Exception {
        currentOperation = header.getParameterId();
        if (currentOperation.equals("findMeetreeks")) {
            currentParameterQualifier = null;
            return createGroundWaterMessage(currentOperation, header);
        } else if (currentOperation.equals("findGrondwaterStatistiek")) {
            currentParameterQualifier = getStatisticalParameter(header);
            return createGroundWaterMessage(currentOperation, header);
        } else throw new UnsupportedOperationException("Unsupported operations type " + currentOperation);
    }

    /**
     * Children are added in the order well, tube, start, end and unit, and filling them in also
     * sets currentNitg, currentTube and currentUnitQualifier for the response handlers.
     * saveChanges must run before the message is sent.
     */
    private SOAPMessage createGroundWaterMessage(String operation, TimeSeriesHeader header) throws SOAPException {
        SOAPMessage message = factory.createMessage();
        SOAPPart soapPart = message.getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        SOAPBody body = envelope.getBody();
        SOAPElement element = body.addChildElement(envelope.createName(operation, prefix, targeNameSpace));
        SOAPElement nitg = element.addChildElement(envelope.createName("WELL_NITG_NR"));
        currentNitg = getNitgFromLocationId(header.getLocationId());
        nitg.addTextNode(currentNitg);

        SOAPElement tube = element.addChildElement(envelope.createName("WELL_TUBE_NR"));
        currentTube = getTubeFromLocationId(header.getLocationId());
        tube.addTextNode(currentTube);

        SOAPElement start = element.addChildElement(envelope.createName("START_DATE"));
        String startDateString = formatSweDate(period.getStartDate());
        start.addTextNode(requestDateCorrection(startDateString));
        
        SOAPElement end = element.addChildElement(envelope.createName("END_DATE"));
        String endDateString = formatSweDate(period.getEndDate());
        end.addTextNode(requestDateCorrection(endDateString));

        SOAPElement unit = element.addChildElement(envelope.createName("UNIT"));
        currentUnitQualifier = getGroundWaterUnit(header);
        unit.addTextNode(currentUnitQualifier);

        message.saveChanges();
        return message;
    }

    /**
     * Request dates always use '+' between date and time: a pattern that writes "2010-03-01T12:00"
     * sends "2010-03-01+12:00", while the '+' pattern's output is left unchanged.
     */
    private String requestDateCorrection(String dateString) {
        return dateString.replace('T','+'); 
    }

    /**
     * With fewer than two qualifiers it returns null. Otherwise valueOf is case-sensitive, so only
     * an exact enum name is accepted, and any other value ends the import of this header.
     */
    private String getStatisticalParameter(TimeSeriesHeader header) {
        if (header.getQualifierCount() < 2)
            return null;
        String statPar = header.getQualifierId(1);
        try {
            STATISTICAL_PARAM param = STATISTICAL_PARAM.valueOf(statPar);
            return param.name();
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException("Unsupported statistical parameter " + statPar);
        }
    }

    /**
     * With no qualifiers it defaults to SFL. Otherwise the first qualifier must be exactly SFL,
     * NAP or MP.
     */
    public String getGroundWaterUnit(TimeSeriesHeader header) {
        if (header.getQualifierCount() == 0)
            return GROUNDWATER_UNIT.SFL.name();
        String gwUnit = header.getQualifierId(0);
        try {
            GROUNDWATER_UNIT unit = GROUNDWATER_UNIT.valueOf(gwUnit);
            return unit.name();
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException("Unsupported ground water unit " + gwUnit);
        }
    }
}
