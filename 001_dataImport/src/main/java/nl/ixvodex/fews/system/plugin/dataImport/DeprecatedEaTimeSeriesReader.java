/*
 * Wraps DeprecatedEaTimeSeriesContentHandler in an XmlReader for a file or an input stream: each
 * constructor sets the source and installs a fresh handler, the setters forward options to that
 * handler, and read runs the parse and collects the handler's results. Checked IO, SAX and parser
 * configuration exceptions come out as WorkflowPluginException with the cause kept. Options must
 * be set before read, and the ordnance datum getters return results only after read.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import nl.ixvodex.fews.system.data.config.flagConversions.FlagConversions;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversions;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.fews.system.plugin.WorkflowPluginException;
import nl.ixvodex.fews.system.plugin.common.EaTimeSeriesHeader;
import nl.ixvodex.util.io.XmlReader;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;

import org.xml.sax.SAXException;

@Deprecated
public class DeprecatedEaTimeSeriesReader extends XmlReader{

    /**
     * Installs a handler without unit conversion, flag conversion or id map lookup, so values keep
     * their own units and flag1 is stored as it is.
     */
    public DeprecatedEaTimeSeriesReader(File file) throws WorkflowPluginException {
        try {
            super.setFile(file);
        } catch (IOException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        }
        super.setContentHandler(new DeprecatedEaTimeSeriesContentHandler());
    }

    public DeprecatedEaTimeSeriesReader(File file, UnitConversions unitConverters,
                             FlagConversions timeSeriesFlagConverter,
                             TimeSeriesImportContentHandler timeSeriesImportContentHandler) throws WorkflowPluginException {
        try {
            super.setFile(file);
        } catch (IOException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        }
        super.setContentHandler(new DeprecatedEaTimeSeriesContentHandler(unitConverters, timeSeriesFlagConverter, timeSeriesImportContentHandler));
    }

    /**
     * Same as the file constructor with converters, except that setInputStream declares no
     * IOException.
     */
    public DeprecatedEaTimeSeriesReader(InputStream inputStream, UnitConversions unitConverters,
                             FlagConversions timeSeriesFlagConverter,
                             TimeSeriesImportContentHandler timeSeriesImportContentHandler) throws WorkflowPluginException {
        try {
            super.setInputStream(inputStream);
        } catch (SAXException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        }
        super.setContentHandler(new DeprecatedEaTimeSeriesContentHandler(unitConverters, timeSeriesFlagConverter, timeSeriesImportContentHandler));
    }


    /**
     * Null or empty arrays are ignored, so the handler keeps its default of treating NaN as
     * missing.
     */
    public void setMissingValues(float[] missingValues) {
        if (missingValues == null || missingValues.length == 0) return;
        ((DeprecatedEaTimeSeriesContentHandler) super.getContentHandler()).setMissingValues(missingValues);
    }

    /**
     * A null zone is ignored and the handler stays in GMT.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone == null) return;
        ((DeprecatedEaTimeSeriesContentHandler) super.getContentHandler()).setTimeZone(timeZone);
    }

    /**
     * Parses the whole source once, and the first structural error stops it with a
     * WorkflowPluginException. With no handler an empty collection is returned and the ordnance
     * fields stay unset.
     */
    public TimeSeriesArrays read() throws WorkflowPluginException {
        try {
            super.parse();
        } catch (IOException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new WorkflowPluginException(e.getMessage(), e);
        }
        DeprecatedEaTimeSeriesContentHandler contentHandler = (DeprecatedEaTimeSeriesContentHandler)super.getContentHandler();
        if(contentHandler == null) return new TimeSeriesArrays(EaTimeSeriesHeader.class, 0);
        TimeSeriesArrays result = contentHandler.getTimeSeriesArrays();
        hasOrdnanceDatums = contentHandler.hasOrdnanceDatums();
        ordnanceDatumArrays = contentHandler.getOrdnanceDatumArrays();
        return  result;
    }

    public boolean hasOrdnanceDatums() {
        return hasOrdnanceDatums;
    }

    public TimeSeriesArrays getOrdnanceDatumArrays() {
        return ordnanceDatumArrays;
    }

    public void close() {

    }

    @Override
    public File getFile() {
        return super.getFile();
    }

    /**
     * Copied from the handler by read; null and false before that.
     */
    private TimeSeriesArrays ordnanceDatumArrays;
    private boolean hasOrdnanceDatums;
}
