/*
 * Checks that the DHI presa CSV parser picks, for each requested location and parameter pair, the
 * matching signal column out of a wide header. The one data row shows both a plain value and a
 * missing marker being carried through.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DhiPresaTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void mapsSignalColumnsToLocationsAndParameters() throws Exception {
        // There are 26 signal names here, so each data value below equals its column position.
        // CONDU_AERE_AE_NIVC is the 24th name, and CONDU_AFOR_AE_NIVC (21st) shares its parameter
        // suffix but not its location part.
        String names = "CONDU_E01A10C197QAL37,CONDU_E01A10C189QAL34,CONDU_E01A10C183QAL32,CONDU_E01A09D166NEMBA2,"
                + "CONDU_E01A09C167PORCE,CONDU_E01A09C166VEMBA,CONDU_E01A09C162QAL24,CONDU_E01A09C156QAL22,CONDU_E01A05C68QALI3,"
                + "CONDU_E01A05C64QAL12,CONDU_E01A05C60QALI1,CONDU_E01A01D7PLU,CONDU_CAI_MB_QENT,CONDU_CAI_MB_QCAN,"
                + "CONDU_CAI_MB_PACT,CONDU_APIL_AE_NIV,CONDU_AFOR_AI_QAFO,CONDU_AFOR_AE_QCAN,CONDU_AFOR_AE_NIVRR,"
                + "CONDU_AFOR_AE_NIVR,CONDU_AFOR_AE_NIVC,CONDU_AERE_AI_QA,CONDU_AERE_AE_QC,CONDU_AERE_AE_NIVC,"
                + "CONDU_AERE_AE_NAF2,CONDU_AERE_AE_NAF1";
        // The 24th value is -999, which lines up with CONDU_AERE_AE_NIVC.
        File file = write(dir.getRoot(), "presa.csv", "Fecha," + names + "\n"
                + "2021-01-01 00:00:00,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,-999,25,26\n");
        // The pair E01A10,QAL37 selects the first column (1 becomes 1.0). The pair AERE_AE,NIVC
        // selects column 24, so -999 comes out as NaN, and the AFOR_AE column with the same suffix
        // is not chosen.
        assertEquals("series location=E01A10 parameter=QAL37\n"
                + "  2021-01-01T00:00:00Z 1.0 flag=0\n"
                + "series location=AERE_AE parameter=NIVC\n"
                + "  2021-01-01T00:00:00Z NaN flag=0\n",
                run("DhiPresaTimeSeriesParser", file.getPath(), "--header", "E01A10,QAL37", "--header", "AERE_AE,NIVC"));
    }
}
