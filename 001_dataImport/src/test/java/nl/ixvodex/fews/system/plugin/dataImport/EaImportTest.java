/*
 * Tests EaImport end to end. EA XML documents and zip files are written to a temporary input
 * folder, and a configuration text names the folders, locations, id mapping, time step and
 * tolerance. The test then checks the printed series and what the folders hold afterwards. The
 * three tests cover snapping and missing values with file moves, zip entries of unknown size with
 * subfolders left alone, and a tolerance without a location set.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EaImportTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds a minimal document: one Station with the given reference and one SetofValues of
     * parameter H in m with a 15 minute period, around the given Value elements.
     */
    static String ea(String station, String values) {
        return "<?xml version=\"1.0\"?>\n<EATimeSeriesDataExchangeFormat><Station stationReference=\"" + station + "\">"
                + "<SetofValues parameter=\"H\" units=\"m\" period=\"15 minute\">" + values + "</SetofValues></Station></EATimeSeriesDataExchangeFormat>\n";
    }

    @Test
    public void importsFolderAndZipSnapsTimesAndMovesFiles() throws Exception {
        File in = dir.newFolder("in"), backup = dir.newFolder("backup"), failed = dir.newFolder("failed");
        // 00:17 is 2 minutes off 00:15, inside the 5-minute tolerance, so it is printed at 00:15;
        // -999 equals the configured missingValue and comes out as NaN with flag 9.
        write(in, "s1.xml", ea("S1", "<Value date=\"2024-01-01\" time=\"00:00:00\">1.5</Value><Value date=\"2024-01-01\" time=\"00:17:00\">1.6</Value>"
                + "<Value date=\"2024-01-01\" time=\"00:30:00\">-999</Value>"));
        // A Value without a date makes this file fail, so it ends up in the failed folder.
        write(in, "bad.xml", ea("S1", "<Value time=\"00:00:00\">1</Value>"));
        // a zip entry of known size (stored)
        byte[] s2 = ea("S2", "<Value date=\"2024-01-01\" time=\"00:00:00\">2.5</Value><Value date=\"2024-01-01\" time=\"00:24:00\">2.6</Value>")
                .getBytes(StandardCharsets.UTF_8);
        // A stored entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(in, "c.zip")))) {
            ZipEntry entry = new ZipEntry("s2.xml");
            CRC32 crc = new CRC32();
            crc.update(s2);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(s2.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(s2);
        }
        // The idMap lines map external location S1 or S2 with parameter H to parameter H.obs, the
        // id that the printed series carry.
        File config = write(dir.getRoot(), "ea.cfg", "location id=S1\nlocation id=S2\nlocationSet id=ALL locationIds=S1,S2\nparameter id=H.obs unit=m\n"
                + "idMap id=EA externalLocation=S1 externalParameter=H location=S1 parameter=H.obs\n"
                + "idMap id=EA externalLocation=S2 externalParameter=H location=S2 parameter=H.obs\n"
                + "import\nfolder " + in + "\nbackupFolder " + backup + "\nfailedFolder " + failed + "\n"
                + "timeSeriesSet parameterId=H.obs locationSetId=ALL timeStep=SETS900\nidMapId EA\n"
                + "tolerance parameterId=H.obs locationSetId=ALL timeUnit=minute unitCount=5\nmissingValue -999\n");

        String out = run("EaImport", config.getPath());
        assertTrue(out, out.contains("series location=S1 parameter=H.obs unit=m\n"
                + "  2024-01-01T00:00:00Z 1.5 flag=0\n  2024-01-01T00:15:00Z 1.6 flag=0\n  2024-01-01T00:30:00Z NaN flag=9\n"));
        assertTrue(out, out.contains("series location=S2 parameter=H.obs unit=m\n  2024-01-01T00:00:00Z 2.5 flag=0\n"));
        // Two headers and four values make six lines, so 2.6 at 00:24, 9 minutes off 00:15 and 6
        // off 00:30, is dropped by the tolerance.
        assertEquals(6, out.split("\n").length);
        assertEquals(0, in.list().length);
        assertArrayEquals(new String[]{"bad.xml"}, failed.list());
        // s1.xml and c.zip are backed up, while bad.xml went to the failed folder.
        assertEquals(2, backup.list().length);
    }

    /**
     * Has no idMap or backupFolder, so documents must name parameter H.obs themselves, which eaObs
     * arranges.
     */
    static File config(File dir, File in, File failed, String tolerance) throws Exception {
        return write(dir, "ea.cfg", "location id=S1\nlocation id=S2\nlocationSet id=ALL locationIds=S1,S2\nparameter id=H.obs unit=m\nimport\nfolder " + in
                + "\nfailedFolder " + failed + "\ntimeSeriesSet parameterId=H.obs locationSetId=ALL timeStep=SETS900\n" + tolerance);
    }

    static String eaObs(String station, String time) {
        return ea(station, "<Value date=\"2024-01-01\" time=\"" + time + "\">2.5</Value>").replace("\"H\"", "\"H.obs\"");
    }

    @Test
    public void readsZipEntriesOfUnknownSizeAndLeavesSubFolders() throws Exception {
        // The failed and sub folders lie inside the input folder; the import must leave both as
        // they are.
        File in = dir.newFolder("in"), failed = dir.newFolder("in", "failed"), sub = dir.newFolder("in", "sub");
        // a deflated entry has a data descriptor: its size is unknown when its header is read
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(in, "d.zip")))) {
            zip.putNextEntry(new ZipEntry("s2.xml"));
            zip.write(eaObs("S2", "00:00:00").getBytes(StandardCharsets.UTF_8));
        }
        write(sub, "kept.txt", "kept");
        assertEquals("series location=S2 parameter=H.obs unit=m\n  2024-01-01T00:00:00Z 2.5 flag=0\n",
                run("EaImport", config(dir.getRoot(), in, failed, "").getPath()));
        assertArrayEquals(new String[]{"kept.txt"}, sub.list());
        assertArrayEquals(new String[0], failed.list());
    }

    @Test
    public void toleranceWithoutLocationFailsNoFile() throws Exception {
        File in = dir.newFolder("in"), failed = dir.newFolder("failed");
        write(in, "s1.xml", eaObs("S1", "00:00:00"));
        // A tolerance line without locationSetId still lets the file import, and nothing lands in
        // the failed folder.
        assertEquals("series location=S1 parameter=H.obs unit=m\n  2024-01-01T00:00:00Z 2.5 flag=0\n",
                run("EaImport", config(dir.getRoot(), in, failed, "tolerance parameterId=H.obs timeUnit=minute unitCount=5\n").getPath()));
        assertArrayEquals(new String[0], failed.list());
    }
}
