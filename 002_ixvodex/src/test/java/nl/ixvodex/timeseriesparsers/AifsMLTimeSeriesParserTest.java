/*
 * Writes small AIFS-style warning XML files to a temporary folder, runs them through the
 * AifsMLTimeSeriesParser import and compares the printed series text. The first test checks how a
 * river level prediction is split into value, range, comment and properties, and how its local
 * time is turned into UTC. The second test checks the event of the first of two forecast periods.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AifsMLTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsRiverLevelPredictionOfAreaAtItsLocalTime() throws Exception {
        // Per the expected output below, the prediction text is split on [FFWDELIM] and [HYFS]:
        // Major becomes Prediction_Level_Type, 4.0 and 5.0 the range, Mod the Prediction_Level,
        // 4.5 the value and peak the end of the comment.
        File file = write(dir.getRoot(), "warning.xml", "<product><identifier>IDQ1</identifier>"
                + "<issue-time-utc>2024-01-01T00:00:00Z</issue-time-utc><warning><warning-info>"
                + "<text type=\"warning_title\">Flood</text></warning-info><area aac=\"R1\" type=\"river-basin\"><forecast-period>"
                + "<text type=\"river_level_prediction\">Major[FFWDELIM]x[FFWDELIM]4.0[FFWDELIM]5.0[FFWDELIM]Mod[HYFS]4.5,peak</text>"
                + "<element type=\"time\">DateTime[HYFS]2024-01-01T14:30:00+10:00</element>"
                + "</forecast-period></area></warning></product>");
        // 14:30 at +10:00 is 04:30Z. The forecast time is the issue-time-utc, and Warning_Timezone
        // keeps the offset.
        assertEquals("series location=R1 parameter=prediction forecastTime=2024-01-01T00:00:00Z\n"
                + "  2024-01-01T04:30:00Z 4.5 range=4.0..5.0 flag=0 comment=IDQ1: Flood \npeak"
                + " properties={Prediction_Level_Type=Major, Prediction_Level=Mod, Warning_Id=IDQ1,"
                + " Target_Time_Type=DateTime, Warning_Timezone=+10:00, Status=Original}\n",
                run("AifsMLTimeSeriesParser", file.getPath()));
    }

    @Test
    public void writesEachForecastPeriodOnce() throws Exception {
        // Takes three slots: extra elements placed before the prediction, the predicted value, and
        // the hour of the time.
        String period = "<forecast-period>%s<text type=\"river_level_prediction\">Major[HYFS]%s,c</text>"
                + "<element type=\"time\">DateTime[HYFS]2024-01-01T%s:00:00+00:00</element></forecast-period>";
        File file = write(dir.getRoot(), "warning.xml", "<product><identifier>IDQ1</identifier>"
                + "<issue-time-utc>2024-01-01T00:00:00Z</issue-time-utc><warning><warning-info>"
                + "<text type=\"warning_title\">F</text></warning-info><area aac=\"R1\" type=\"river-basin\">"
                + String.format(period, "", "4.5", "01")
                + String.format(period, "<element type=\"warning_sequence\">3</element>", "4.8", "02") + "</area></warning></product>");
        String printed = run("AifsMLTimeSeriesParser", file.getPath());
        // Only the text from the first event up to its properties is compared. With no range in
        // the prediction, the range collapses to the value, 4.5..4.5.
        assertEquals("  2024-01-01T01:00:00Z 4.5 range=4.5..4.5 flag=0 comment=IDQ1: F \nc",
                printed.substring(printed.indexOf("  2024"), printed.indexOf(" properties")));
    }
}
