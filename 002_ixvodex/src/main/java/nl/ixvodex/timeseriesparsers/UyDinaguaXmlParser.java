/*
 * Reads a document whose root is Lecturas and whose Lectura children each hold one reading, and
 * pushes each reading into the content handler as header, time and value. Each Lectura is walked
 * by position with a StAX reader: the first child is skipped, the second gives the parameter id,
 * the third the time and the fourth the value, each expected to hold a single text node. One
 * parser serves one location, and headers are cached per parameter id so every reading of a
 * parameter reuses one header object. After each reading the reader is left on the next Lectura or
 * on the closing Lecturas tag, which the collection loop relies on.
 */
package nl.ixvodex.timeseriesparsers;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UyDinaguaXmlParser implements XmlParser<TimeSeriesContentHandler>
{

    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    private XMLStreamReader reader = null;
    /**
     * Times are read as date, 'T', then time of day; parse replaces GMT with the handler's default
     * zone.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private static final String LECTURA = "Lectura";
    private final String locationId;
    /**
     * Keyed by parameter id alone, which is enough because the location is fixed for the parser's
     * lifetime.
     */
    private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap = new HashMap<String, DefaultTimeSeriesHeader>();
    private static final Logger log = LogManager.getLogger();

    UyDinaguaXmlParser(String locationId){
        this.locationId = locationId;
    }
    
    @Override
    public void parse( XMLStreamReader reader, String sourceName, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
    {
        this.reader = reader;
        this.timeSeriesContentHandler = timeSeriesContentHandler;
        // Set before any reading is parsed, so times are read in the handler's default zone.
        dateFormat.setTimeZone(this.timeSeriesContentHandler.getDefaultTimeZone());
        parse();
    }

    private void parse() throws Exception
    {
        // require throws unless the reader is still at the start of the document, so the reader
        // must not have been advanced.
        reader.require(START_DOCUMENT, null, null);
        reader.nextTag();
        // Any other root element makes the whole parse fail.
        if (isLocalName("Lecturas"))
        {
            parseCollection();
        }
        else
        {
            throw new UnsupportedOperationException("Parsing of " + reader.getLocalName() + " not supported!");
        }
    }

    private void parseCollection() throws XMLStreamException
    {
    // <Lecturas>
        
        reader.nextTag();
        
        // Loops until an end tag is reached. parseMember and skipCurrentElement each leave the
        // reader on the next sibling's start tag or on the closing Lecturas tag.
        while(isNotEndElement())
        {
            if(isLocalName(LECTURA))
                parseMember();
            else
                skipCurrentElement(reader.getLocalName());
            
        }
        
        // Throws if the end tag reached is not the one closing Lecturas.
        checkCorrectEndElement("Lecturas");
        
    }

    private void parseMember() throws XMLStreamException
    {   
    // <Lectura>
        
         reader.nextTag();
        // skip the first child element

            reader.next();

            reader.next();

        // Start tag of the second child; its text, read next, is the parameter id.
        reader.nextTag();
            reader.next();
            //PARAMETER ID
            final String parameterID = reader.getText();
            
            // The first reading of a parameter creates its header with this parser's location;
            // later readings reuse it.
            if(!this.timeSeriesHeaderMap.containsKey(parameterID)){
                DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
                timeSeriesHeader.setLocationId(locationId);
                timeSeriesHeader.setParameterId(parameterID);
                this.timeSeriesHeaderMap.put(parameterID, timeSeriesHeader);
            }
            // The reader has not moved since parameterID was read, so this looks up the same key
            // and gets the cached header.
            timeSeriesContentHandler.setTimeSeriesHeader(this.timeSeriesHeaderMap.get(reader.getText()));
            
            // Moves on to the end tag of the parameter element.
            reader.next();
        
        reader.nextTag();
        // time
            reader.next();
            // A date and time separated by a space, such as text shaped like yyyy-MM-dd HH:mm:ss,
            // becomes the 'T' form the pattern expects.
            String timeText = reader.getText().trim().replace(" ", "T");
            try{
                timeSeriesContentHandler.setTime(dateFormat.parse(timeText).getTime());
            }catch (ParseException ex) {
                 // The following steps walk the same events as the normal path, so the reader
                 // still ends on the next Lectura or on the closing Lecturas tag. They are: end of
                 // the time element, start of the value, its text if any, end of the value, end of
                 // Lectura, then the next tag.
                 log.warn("Could not parse time string: %s, skipping current time step.", timeText);
                 reader.next();
                 reader.nextTag();
                 reader.next();
                 if (isNotEndElement()) reader.nextTag();
                 reader.nextTag();
                 reader.nextTag();
                 return;
            } 

        // From the time text to the end tag of the time element.
        reader.nextTag();
        
        // Start tag of the value element. The next event is its text, or its end tag when the
        // value is empty.
        reader.nextTag();
        // value, may be empty
            reader.next();
            // An empty value element yields its end tag here instead of text, and is stored as NaN
            // below.
            if(isNotEndElement()){

                final float value = parseFloatValue(reader.getText());
                timeSeriesContentHandler.setValue(value);
                // The reading is applied only when the handler rejects the current header neither
                // for all times nor for this time.
                if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() &&
                    !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                {
                    timeSeriesContentHandler.applyCurrentFields();
                }
                
                // Moves from the text to the value's end tag, where the empty-value branch already
                // is.
                reader.nextTag();  
            }
            else
            {
                timeSeriesContentHandler.setValue(Float.NaN);
                if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() &&
                        !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                {
                    timeSeriesContentHandler.applyCurrentFields();
                }
            }
        // To the end tag of Lectura.
        reader.nextTag();
        
        // To the next Lectura start tag or the Lecturas end tag, as the collection loop expects.
        reader.nextTag();
        //</Lectura>
    }

    private boolean isLocalName(final String localName){
        return TextUtils.equals(reader.getLocalName(), localName);
    }

    private void checkCorrectEndElement(final String elementName) throws XMLStreamException
    {
        reader.require(END_ELEMENT, null, elementName );
    }
    
    private void skipCurrentElement(final String elementName) throws XMLStreamException
    {
        // The collection loop passes the current element's own name, so this guard passes there.
        if  (!isLocalName(elementName)) return;
        // Advances event by event until an end tag with the same name, then moves on to the next
        // tag.
        while (!(reader.getEventType() == END_ELEMENT && isLocalName(elementName)))
        {
            reader.next();
        }
        reader.nextTag();
    }
    
    private boolean isNotEndElement() {
        return reader.getEventType() != END_ELEMENT;
    }

    private static float parseFloatValue(String text)
    {
        // "Trace" in any letter case, with surrounding spaces, counts as 0.01; for example " trace
        // " gives 0.01f.
        if("Trace".equalsIgnoreCase(text.trim())){
            text = "0.01";
        }

        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException ex) {
            log.warn("Could not parse float value %s",text);
            return Float.NaN;
        }
    }
}
