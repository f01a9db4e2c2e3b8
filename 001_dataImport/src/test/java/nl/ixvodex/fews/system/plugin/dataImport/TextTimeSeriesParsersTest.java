/*
 * Each test writes a small input into a temporary folder and runs one named parser through the
 * import runner, passing the file path and any --header location,parameter[,qualifier] arguments.
 * It then compares the whole returned text. That text has a series line per header followed by its
 * time, value and flag lines, so the expected strings also fix the order in which each parser
 * emits its series. Missing values show as NaN.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text parsers of part 001, each run once through the import runner on a small input.
 */
public class TextTimeSeriesParsersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds one EasyQ header section: the data file name in brackets, seven numbered column lines
     * (six date-time parts, then the value column) and a closing "-" line.
     */
    private static String easyQSection(String dataFile, String name, String unit) {
        StringBuilder res = new StringBuilder("[" + dataFile + "]\n");
        String[] names = {"Year", "Month", "Day", "Hour", "Minute", "Second", name};
        // Each line is the number right-aligned in 5 characters and the name left-aligned in 32,
        // so only column 7 carries a unit. For example, i = 6 gives "    7Flow" padded to 37
        // characters, then "(m3/s)".
        for (int i = 0; i < names.length; i++) res.append(String.format("%5d%-32s%s\n", i + 1, names[i], i == 6 ? unit : ""));
        return res.append("-\n").toString();
    }

    @Test
    public void easyQReadsSenAndDatFilesNamedInTheHeaderFile() throws Exception {
        write(dir.getRoot(), "Loc1 a.sen", "2024 3 15 12 0 0 1.5\n2024 3 15 12 10 0 -9999\n");
        write(dir.getRoot(), "Loc1 a.dat", "2024 3 15 12 0 0 0.25\n");
        // The header file names both data files. Rows carry six date-time fields before the value,
        // and -9999 is expected as NaN. Units lose their parentheses.
        File file = write(dir.getRoot(), "Loc1 a.hdr", "EasyQ\nData file format\n---\n"
                + easyQSection("Loc1 a.sen", "Flow", "(m3/s)") + easyQSection("Loc1 a.dat", "Level", "(m)"));
        assertEquals("series location=Loc1 parameter=Flow unit=m3/s\n"
                + "  2024-03-15T12:00:00Z 1.5 flag=0\n"
                + "  2024-03-15T12:10:00Z NaN flag=0\n"
                + "series location=Loc1 parameter=Level unit=m\n"
                + "  2024-03-15T12:00:00Z 0.25 flag=0\n", run("EasyQTimeSeriesParser", file.getPath()));
    }

    @Test
    public void easyQGivesAColumnWithoutUnitNoUnit() throws Exception {
        write(dir.getRoot(), "Loc1 a.sen", "2024 3 15 12 0 0 1.5 7\n");
        write(dir.getRoot(), "Loc1 a.dat", "2024 3 15 12 0 0 1 2 3 4\n");
        // Inserting a line before the closing "-" adds an eighth column, Count, without a unit, so
        // its series has no unit field.
        String sen = easyQSection("Loc1 a.sen", "Flow", "(m3/s)").replace("-\n", "    8Count\n-\n");
        // Adds T 1 a in (C), a "." line and the patterns "Q n b" and "T n a". The row's four
        // values are expected as Q 1 b, T 1 a, Q 2 b and T 2 a, and the last one keeps unit C.
        String dat = easyQSection("Loc1 a.dat", "Q 1 b", "").replace("-\n", "    8T 1 a                           (C)\n    .\n     Q n b\n     T n a\n-\n");
        // Trailing blanks are stripped because %-32s pads every name to 32 characters.
        File file = write(dir.getRoot(), "Loc1 a.hdr", ("EasyQ\nData file format\n---\n" + sen + dat).replaceAll(" +\n", "\n"));
        assertEquals("series location=Loc1 parameter=Flow unit=m3/s\n  2024-03-15T12:00:00Z 1.5 flag=0\n"
                + "series location=Loc1 parameter=Count\n  2024-03-15T12:00:00Z 7.0 flag=0\n"
                + "series location=Loc1 parameter=Q 1 b\n  2024-03-15T12:00:00Z 1.0 flag=0\n"
                + "series location=Loc1 parameter=T 1 a unit=C\n  2024-03-15T12:00:00Z 2.0 flag=0\n"
                + "series location=Loc1 parameter=Q 2 b\n  2024-03-15T12:00:00Z 3.0 flag=0\n"
                + "series location=Loc1 parameter=T 2 a unit=C\n  2024-03-15T12:00:00Z 4.0 flag=0\n", run("EasyQTimeSeriesParser", file.getPath()));
    }

    @Test
    public void eksw2005ReadsQuotedRowsWithNaMissing() throws Exception {
        // Rows hold station, a yyyyMMddHH time and one value per named column. Quotes are stripped
        // and NA is expected as NaN.
        File file = write(dir.getRoot(), "eksw.txt", "EKSW\n\n2\n3\nstn time TT PP\n260 2005031512 1.5 NA\n\"280\" \"2005031513\" 2.5 0.3\n");
        assertEquals("series location=260 parameter=TT\n  2005-03-15T12:00:00Z 1.5 flag=0\n"
                + "series location=260 parameter=PP\n  2005-03-15T12:00:00Z NaN flag=0\n"
                + "series location=280 parameter=TT\n  2005-03-15T13:00:00Z 2.5 flag=0\n"
                + "series location=280 parameter=PP\n  2005-03-15T13:00:00Z 0.3 flag=0\n", run("Eksw2005TimeSeriesParser", file.getPath()));
    }

    @Test
    public void ekswReadsFixedColumnsAtTheTimeOfTheExtension() throws Exception {
        // The time comes from the file extension. Station 6260 gives RRR 1.2 from its fixed column
        // and 6270 gives NaN for ///. Station 6290, after the PPP-GRAD line, gives no series.
        File file = write(dir.getRoot(), "eksw.2024031512", "1\n2\n3\n AAAA6260 101  52 31 27 5           1.2\nAAAA6270 ///\nPPP-GRAD\nAAAA6290 999\n");
        assertEquals("series location=6260 parameter=RRR\n  2024-03-15T12:00:00Z 1.2 flag=0\n"
                + "series location=6270 parameter=PP\n  2024-03-15T12:00:00Z NaN flag=0\n",
                run("EkswTimeSeriesParser", file.getPath(), "--header", "6260,RRR", "--header", "6270,PP", "--header", "6290,PP"));
    }

    @Test
    public void ip1ReadsTheColumnsOfInterest() throws Exception {
        File file = write(dir.getRoot(), "ip1.txt", "'L1','20240315120000',,,,,,,,5.5,,,,,,,,0.2,0.3,,1.1,1.2,,,,,,,,,,,,2.2,3.3,,\n");
        StringBuilder expected = new StringBuilder();
        // The expected parameter order differs from the order of the values in the row. All seven
        // series share the quoted location and the yyyyMMddHHmmss time.
        String[] parametersAndValues = {"precipitation", "0.2", "discharge", "2.2", "precipitation_corr", "0.3", "waterlevel_3", "3.3",
                "waterlevel_1", "1.1", "waterlevel_2", "1.2", "temperature_air", "5.5"};
        for (int i = 0; i < parametersAndValues.length; i += 2) {
            expected.append("series location=L1 parameter=" + parametersAndValues[i] + "\n  2024-03-15T12:00:00Z " + parametersAndValues[i + 1] + " flag=0\n");
        }
        assertEquals(expected.toString(), run("IP1TimeSeriesParser", file.getPath()));
    }

    @Test
    public void knmiEpsStartsEachBlockWithoutEnsembleMember() throws Exception {
        StringBuilder text = new StringBuilder("260 De Bilt\n");
        for (String block : new String[]{"TT 2024031500", "RR 2024031512"}) {
            // Each block has a deterministic row, a control row and 50 member rows. The 9999 in
            // the control row is expected as NaN.
            text.append(block).append("\n1.0 1.5\n2.0 9999\n");
            for (int member = 0; member < 50; member++) text.append(member).append(" 99999\n");
        }
        File file = write(dir.getRoot(), "eps.txt", text.toString());
        // Only the RR block is requested, so TT gives nothing. The two values of a row land 6 and
        // 12 hours after the block time 2024031512.
        assertEquals("series location=260 parameter=RR_deterministic forecastTime=2024-03-15T12:00:00Z\n"
                + "  2024-03-15T18:00:00Z 1.0 flag=0\n  2024-03-16T00:00:00Z 1.5 flag=0\n"
                + "series location=260 parameter=RR_control forecastTime=2024-03-15T12:00:00Z\n"
                + "  2024-03-15T18:00:00Z 2.0 flag=0\n  2024-03-16T00:00:00Z NaN flag=0\n",
                run("KnmiEpsTimeSeriesParser", file.getPath(), "--header", "260,RR_deterministic", "--header", "260,RR_control"));
    }

    @Test
    public void lubwStepsFromTheStartDateWithParameterFromTheExtension() throws Exception {
        // The first line gives location, start date, N=3 values, a DT=1 hour step and forecast
        // time VT. Values run across lines past the empty one, and -9999.00 becomes NaN.
        File file = write(dir.getRoot(), "a.w", "1234 *15.03.2024 N=3 DT=1 VT=15.03.24-06:00\n1.0 2.0\n\n-9999.00\n");
        assertEquals("series location=1234 parameter=W forecastTime=2024-03-15T06:00:00Z\n"
                + "  2024-03-15T00:00:00Z 1.0 flag=0\n  2024-03-15T01:00:00Z 2.0 flag=0\n  2024-03-15T02:00:00Z NaN flag=0\n",
                run("LubwTimeSeriesParser", file.getPath()));
    }

    @Test
    public void mswTakesTheUnitOfTheFirstRowAndSkipsShortRows() throws Exception {
        // Rows are date;time;field;unit;flag;value. The second row keeps flag 3 with NaN, and the
        // five-field row is dropped.
        File file = write(dir.getRoot(), "msw.txt", "h\nLOCATION=L1\nPARAMETER=H\n4\n5\n6\n# c\n2024/03/15;12:00;0;cm;0;12.5\n"
                + "2024/03/15;13:00;0;cm;3;-999\n2024/03/15;14:00;0;cm;0\n");
        assertEquals("series location=L1 parameter=H unit=cm\n  2024-03-15T12:00:00Z 12.5 flag=0\n  2024-03-15T13:00:00Z NaN flag=3\n",
                run("MswTimeSeriesParser", file.getPath()));
    }

    @Test
    public void ntuRainTakesTheLocationFromTheFileName() throws Exception {
        // Location and parameter come from the file name. The comma inside the quoted "y,z" does
        // not split the field, so 2.5 is still the third field.
        File file = write(dir.getRoot(), "LOC1_Rain_2024-03-15_123456.csv", "# rain\n\"2024-03-15 12:00:00\",x,1.5\n\"2024-03-15 13:00:00\",\"y,z\",2.5\n");
        assertEquals("series location=LOC1 parameter=Rain\n  2024-03-15T12:00:00Z 1.5 flag=0\n  2024-03-15T13:00:00Z 2.5 flag=0\n",
                run("NTURAINTimeSeriesParser", file.getPath()));
    }

    @Test
    public void ttrrTakesRainBeforeTemperature() throws Exception {
        // Rainfall is expected where rain holds a value (-1.0 as 0.0), and temperature for LOC2,
        // whose rain is -9999. The -5.0 row and the unreadable date give nothing.
        File file = write(dir.getRoot(), "ttrr.txt", "? c\n2024031512LOC1         1.5    -999.0\n2024031513LOC1        -1.0    -999.0\n"
                + "2024031514LOC2     -9999.0      12.5\n2024031515LOC1        -5.0       3.0\nbaddate   LOC1         1.0\n");
        assertEquals("series location=LOC1 parameter=rainfall\n  2024-03-15T12:00:00Z 1.5 flag=0\n  2024-03-15T13:00:00Z 0.0 flag=0\n"
                + "series location=LOC2 parameter=temperature\n  2024-03-15T14:00:00Z 12.5 flag=0\n", run("TtrrTimeSeriesParser", file.getPath()));
    }

    @Test
    public void wscccsvReadsLocationColumnsWithTheirFlagColumns() throws Exception {
        // The Qf column after ST1 holds its flags, so x is NaN with flag 2 while ST2 gets flag 0.
        // The bad-date row and the absent ST3 give nothing.
        File file = write(dir.getRoot(), "St_Rain.csv", "Date;Time;ST1;Qf;ST2\n15032024;12:00;1.5;3;2.5\n15032024;13:00;x;2;3.5\nbad;13:00;1;0;1\n");
        assertEquals("series location=ST1 parameter=Rain\n  2024-03-15T12:00:00Z 1.5 flag=3\n  2024-03-15T13:00:00Z NaN flag=2\n"
                + "series location=ST2 parameter=Rain\n  2024-03-15T12:00:00Z 2.5 flag=0\n  2024-03-15T13:00:00Z 3.5 flag=0\n",
                run("WSCCCsvTimeSeriesParser", file.getPath(), "--header", "ST1,Rain", "--header", "ST2,Rain", "--header", "ST3,Rain"));
    }

    @Test
    public void wapdaReadsTheValueColumnNamedByTheQualifier() throws Exception {
        // The qualifier picks the value column after the fourth field: 1 reads 1.5 and 2 reads
        // 2.0. An empty field is NaN, abc gives no point, and the date-only row is dropped.
        File file = write(dir.getRoot(), "wapda.txt", "03/15/24,12:00:00,L1,X,1.5,2.0,9\n03/15/24,13:00:00,L1,X,,abc\n03/15/24,12:00:00,L2,X,7\n03/15/24\n");
        assertEquals("series location=L1 parameter=H qualifiers=[1]\n  2024-03-15T12:00:00Z 1.5 flag=0\n  2024-03-15T13:00:00Z NaN flag=0\n"
                + "series location=L1 parameter=Q qualifiers=[2]\n  2024-03-15T12:00:00Z 2.0 flag=0\n",
                run("WapdaTelemetricTimeSeriesParser", file.getPath(), "--header", "L1,H,1", "--header", "L1,Q,2"));
    }

    @Test
    public void wsdReadsOneColumnPerHeaderLocation() throws Exception {
        // The first line names location columns A and B. The one-value row is dropped entirely,
        // and without headers the parameter is null.
        File file = write(dir.getRoot(), "wsd.txt", "                 A B\n! c\n2024 3 15 12 0 1.5 2.5\n2024 3 15 13 0 1.7\n2024 3 15 14 30 x 3.5\n");
        assertEquals("series location=A parameter=null\n  2024-03-15T12:00:00Z 1.5 flag=0\n  2024-03-15T14:30:00Z NaN flag=0\n"
                + "series location=B parameter=null\n  2024-03-15T12:00:00Z 2.5 flag=0\n  2024-03-15T14:30:00Z 3.5 flag=0\n",
                run("WsdTimeSeriesParser", file.getPath()));
    }

    @Test
    public void ipfReadsTheAdditionalFileOfEachRecord() throws Exception {
        write(dir.getRoot(), "w1.txt", "3\n2,1\nDATE,-999\nHEAD,-999\n20240101,1.5\n20240102,-999\n20240103,1.7\n");
        write(dir.getRoot(), "w2.txt", "1\n2,1\nDATE,-999\nHEAD,-999\n202401011230 2.5\n");
        // Field 4 names an additional .txt file per record, and the coordinates become the point
        // geometry. Each additional file gives its row count, its column count, and a name and
        // missing value per column.
        File file = write(dir.getRoot(), "main.ipf", "2\n4\nX-COORDINATE\nY-COORDINATE\nLOCATION-ID\nFILE\n4,txt\n100,200,W1,w1\n110,210,W2,w2\n");
        assertEquals("series location=W1 parameter=HEAD geometry=point (100.0, 200.0, 0.0)\n"
                + "  2024-01-01T00:00:00Z 1.5 flag=0\n  2024-01-02T00:00:00Z NaN flag=0\n  2024-01-03T00:00:00Z 1.7 flag=0\n"
                + "series location=W2 parameter=HEAD geometry=point (110.0, 210.0, 0.0)\n  2024-01-01T12:30:00Z 2.5 flag=0\n",
                run("IPFTimeSeriesParser", file.getPath()));
    }

    @Test
    public void ipfTakesOnlyTheMissingValueOfEachField() throws Exception {
        // Each value equals the other column's missing value, so all four are expected as numbers,
        // not NaN.
        write(dir.getRoot(), "w1.txt", "2\n3,1\nDATE,-999\nA,-1\nB,-2\n20240101,-2,-1\n20240102,-2,-1\n");
        File file = write(dir.getRoot(), "main.ipf", "1\n4\nX-COORDINATE\nY-COORDINATE\nLOCATION-ID\nFILE\n4,txt\n100,200,W1,w1\n");
        assertEquals("series location=W1 parameter=A geometry=point (100.0, 200.0, 0.0)\n"
                + "  2024-01-01T00:00:00Z -2.0 flag=0\n  2024-01-02T00:00:00Z -2.0 flag=0\n"
                + "series location=W1 parameter=B geometry=point (100.0, 200.0, 0.0)\n"
                + "  2024-01-01T00:00:00Z -1.0 flag=0\n  2024-01-02T00:00:00Z -1.0 flag=0\n", run("IPFTimeSeriesParser", file.getPath()));
    }
}
