/*
 * Parses a daily flow bulletin. The first line ends with the forecast date, and a block marked
 * "MESURÉE" has one row per location with a location id, a parameter id and daily values. A "*" in
 * that block's date line splits each row into observed values, sent under a header qualified
 * "Obs", and simulated values, sent under a header qualified "Sim" that carries the forecast time.
 * One EST calendar is stepped a day at a time across a row and reset to the forecast date before
 * the next row.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class OttawaRiverRegulationPlanningBoardSHTTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    public static final TimeZone EST = TimeZone.getTimeZone("EST");

    private final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", EST, Locale.CANADA, null);

    @Override
    public void parse(LineReader reader, String dataSourceFileName, TimeSeriesContentHandler handler) throws Exception {
        // Read line 1 to access date of forecast
        String[] parts;
        boolean stop = false;

        parts = reader.readLine(' ');

        // The forecast date is the last space-separated token of the first line, in yyyy-MM-dd
        // format.
        final String forecastDateStr = parts[parts.length - 1];
        final Date forecastTime = DATE_FORMAT.parse(forecastDateStr);

        final GregorianCalendar time = new GregorianCalendar();
        time.setTimeZone(EST);
        time.setTime(forecastTime);
        final DefaultTimeSeriesHeader meas = new DefaultTimeSeriesHeader();
        final DefaultTimeSeriesHeader sim = new DefaultTimeSeriesHeader();

        // Only the simulated series carries a forecast time: the bulletin date at midnight EST.
        sim.setForecastTime(EST, time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0);

        // Lines are skipped until one whose first field contains "MESURÉE", or until the end of
        // the file.
        do {
            if ((parts = reader.readLine(' ')) == null)
                break;
            // find the measured flows block
            if (parts[0].contains("MESURÉE"))
                stop = true;
        } while (!stop);

        // the second line after the line above should be a date line, parse to find out where observations end and forecasts start
        reader.skipLines(1);
        parts = reader.readLine(' ');
        reader.skipLines(3);

        // The "*" column index is shifted by 2 to line up with data rows, which begin with two id
        // fields. Example: "*" at index 5 gives asterisk 7, so columns 2–6 are observations,
        // column 7 is skipped and columns 8 onward are simulations.
        int asterisk = -1;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*"))
                asterisk = i + 2;
        }

        // The first data row goes into an array two fields longer than the date line. Later rows
        // are read as new arrays, and the loop ends at the first row with three or fewer fields.
        parts = new String[parts.length + 2];
        reader.readLine(' ', parts);
        while (parts.length > 3) {
            meas.setLocationId(parts[0]);
            meas.setParameterId(parts[1]);
            sim.setLocationId(parts[0]);
            sim.setParameterId(parts[1]);

            for (int i = 2; i < parts.length; i++) {
                if (i < asterisk) {
                    meas.setQualifierIds(new String[]{"Obs"});

                    // step back to the first observation day, then advance one day per column
                    if (i == 2)
                        time.add(Calendar.DAY_OF_YEAR, -(asterisk - 2));
                    else
                        time.add(Calendar.DAY_OF_YEAR, 1);

                    handler.setTime(EST, time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0);
                    // A non-numeric value makes Float.parseFloat throw, which ends the parse.
                    float value = Float.parseFloat(parts[i]);
                    handler.setValue(value);
                    handler.setTimeSeriesHeader(meas);
                    handler.applyCurrentFields();

                } else if (i <= (asterisk)) { // these should be missing values

                } else {
                    sim.setQualifierIds(new String[]{"Sim"});
                    // calendar keeps adding from observations
                    time.add(Calendar.DAY_OF_YEAR, 1);
                    handler.setTime(EST, time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0);
                    float value = Float.parseFloat(parts[i]);
                    handler.setValue(value);
                    handler.setTimeSeriesHeader(sim);
                    handler.applyCurrentFields();
                }
            }
            // Each row restarts its dates from the forecast date.
            time.setTime(forecastTime);

            parts = reader.readLine(' ');
        }

    }

}
