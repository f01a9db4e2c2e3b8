/*
 * Reads fixed-width station rows that all share one time, taken from the file extension in
 * yyyyMMddHH form. After skipping three lines, each trimmed line of at least 8 characters gives a
 * location from characters 4 to 7 and six values at the positions in FileParameters. Reading stops
 * at a "PPP-GRAD" line. A field containing '/' is sent as missing.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.text.ParseException;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Fixed-width parameter columns per data line (location id at 4-8):
 * <table>
 * <tr><td>9-12<td>PP</tr>
 * <tr><td>13-16<td>TL</tr>
 * <tr><td>16-19<td>TP</tr>
 * <tr><td>20-22<td>DD</tr>
 * <tr><td>22-24<td>FF</tr>
 * <tr><td>35-38<td>RRR</tr>
 * </table>
 */
public class EkswTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{

  // minimum line length needed to read all parameter columns
  private static final int MINIMAL_LINE_LENGTH = 38;

  /**
   * pos1 and pos2 are substring bounds (start inclusive, end exclusive) on the trimmed line; the
   * enum order sets the order in which values are sent.
   */
  private static enum FileParameters {
    PP(9, 12), TL(13, 16), TP(16, 19),DD(20, 22), FF(22, 24), RRR(35, 38);

    int pos1;
    int pos2;

    private FileParameters(int pos1, int pos2) {
      this.pos1=pos1;
      this.pos2=pos2;
    }
  }

  private static final FileParameters[] FILE_PARAMETERS = FileParameters.values();


  private FastDateFormat dateFormat = null;

 // Time 'yyyyMMddHH' stored in extension.
  @Override
  public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {

    DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

    // file extension contains the date time
    dateFormat = FastDateFormat.getInstance("yyyyMMddHH", contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);
    try {
      // The time is set once and applies to every value in the file; an extension that does not
      // match the pattern aborts the import.
      contentHandler.setTime(dateFormat.parseToMillis(FileUtils.getFileExt(virtualFileName)));
    } catch (ParseException e) {
      throw new Exception("Extension of Eskw file should be yyyyMMddHH");
    }

    reader.skipLines(3);
    String line;
    while ((line = reader.readLine())!= null) {
      // Trimming happens before the fixed positions are applied, so positions count from the first
      // non-blank character.
      line = line.trim();
      if (line.length() < 8) {
        // Skip shorter lines (probably empty)
        continue;
      } else if (line.substring(0, 8).equalsIgnoreCase("PPP-GRAD")) {
        // This stands for a start of a different data table
        break;
      } else {
        if (line.length() < MINIMAL_LINE_LENGTH) {
          // Padding with spaces to 38 keeps every substring in range; a padded field holds only
          // blanks.
          line = line + TextUtils.space(MINIMAL_LINE_LENGTH - line.length());
        }

        header.setLocationId(line.substring(4, 8).trim());

        for (FileParameters parameter : FILE_PARAMETERS) {
          header.setParameterId(parameter.name());
          contentHandler.setTimeSeriesHeader(header);
          String value = line.substring(parameter.pos1, parameter.pos2);
          // A field such as "//" or "1/2" becomes null, which is passed on as a missing value.
          if (value.indexOf('/') != -1) {
            value = null;
          }
          contentHandler.setValue('.', value);
          contentHandler.applyCurrentFields();
        }
      }
    }
  }
}
