/*
 * Checks WaterMlTimeSeriesSerializer by a round trip. An SSE file is read by SseTimeSeriesParser
 * and exported to WaterML, and the written file is then read by WaterMlTimeSeriesParser. Both
 * dumps must match, so anything the serializer loses or changes shows up as a difference.
 */
package nl.ixvodex.timeseriesserializers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaterMlTimeSeriesSerializerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writtenFileReadsBackToTheSameValues() throws Exception {
        // The middle line is NaN, which checks that missing values survive the round trip.
        File file = write(dir.getRoot(), "sse.txt", "L1,1.5,01/01/2024 00:00:00,m\nL1,NaN,01/01/2024 00:10:00,m\nL1,2.5,01/01/2024 00:20:00,m\n");
        File xml = new File(dir.getRoot(), "out.xml");
        // --time-zone GMT+01:00 is expected to show up as a +01:00 zoneOffset in the file, which
        // the next assert checks.
        String read = run("SseTimeSeriesParser", file.getPath(), "--export", "WaterMlTimeSeriesSerializer", "--destination", xml.getPath(),
                "--time-zone", "GMT+01:00");
        String xmlText = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // The point position must carry srsName WGS 1984.
        assertTrue(xmlText, xmlText.contains("<gml:pos srsName=\"WGS 1984\">") && xmlText.contains("<wml2:zoneOffset>+01:00<"));
        assertEquals(read, run("WaterMlTimeSeriesParser", xml.getPath()));
    }

    @Test
    public void twoSeriesGiveOneMetadataAndNoDuplicateIds() throws Exception {
        // Two locations in one input give two series in one document.
        File file = write(dir.getRoot(), "sse.txt", "L1,1.5,01/01/2024 00:00:00,m\nL2,2.5,01/01/2024 00:00:00,m\n");
        File xml = new File(dir.getRoot(), "out.xml");
        String read = run("SseTimeSeriesParser", file.getPath(), "--export", "WaterMlTimeSeriesSerializer", "--destination", xml.getPath());
        String xmlText = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of metadata elements, which must be exactly one for both series.
        assertEquals(1, xmlText.split("<wml2:metadata>", -1).length - 1);
        Set<String> ids = new HashSet<>();
        // Set.add returns false on a repeat, so any gml:id used twice fails the assert with that
        // id as the message.
        for (Matcher m = Pattern.compile("gml:id=\"([^\"]*)\"").matcher(xmlText); m.find(); ) assertTrue(m.group(1), ids.add(m.group(1)));
        assertEquals(read, run("WaterMlTimeSeriesParser", xml.getPath()));
    }
}
