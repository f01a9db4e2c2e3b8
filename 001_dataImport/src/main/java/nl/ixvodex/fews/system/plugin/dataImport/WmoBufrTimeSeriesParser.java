/*
 * Decodes WMO BUFR files through the BufrFile library, which reads its decoding tables from a
 * directory on disk. A static initializer copies the five table resources into a fresh temporary
 * directory once per class load. parse then runs the library's command-line entry point on the
 * file and reads the messages back from BufrFile's static getter. For each message it registers
 * one header alias per parameter and emits the values step by step. The lock on BufrFile.class
 * keeps concurrent parses from running the library and reading its static results at the same
 * time.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import wmoBufr.BufrFile;
import wmoBufr.BufrMessage;

/**
 * Wrapper for BufrFile to parse WMO BUFR files.
 */
public class WmoBufrTimeSeriesParser implements FileParser<TimeSeriesContentHandler> {
    private static final File BUFR_TABLE_DIR;

    private File file = null;
    private TimeSeriesContentHandler timeSeriesContentHandler = null;


    static {
        try {
            // createTempFile reserves a unique name; the file is deleted and recreated as a
            // directory under that name.
            BUFR_TABLE_DIR = File.createTempFile("bufrTable", "");
            boolean successful = WmoBufrTimeSeriesParser.BUFR_TABLE_DIR.delete();
            if(!successful) {
                throw new RuntimeException ("Can not create " + WmoBufrTimeSeriesParser.BUFR_TABLE_DIR);
            }

            successful = WmoBufrTimeSeriesParser.BUFR_TABLE_DIR.mkdir();
            // deleteOnExit removes entries in reverse order of registration, so registering the
            // directory before its files lets the files go first and the directory be removed
            // empty.
            WmoBufrTimeSeriesParser.BUFR_TABLE_DIR.deleteOnExit();
            if(!successful) {
                throw new RuntimeException ("Can not create " + WmoBufrTimeSeriesParser.BUFR_TABLE_DIR);
            }

            final String[] listFiles = {
                "categTab.formatted",
                "codeFlagTab.formatted",
                "commonTab.formatted",
                "descTab.formatted",
                "seqTab.formatted",
             };
            final byte[] buffer = new byte[1000];
            for(String file : listFiles) {
                final File outputFile = new File(WmoBufrTimeSeriesParser.BUFR_TABLE_DIR, file);
                outputFile.deleteOnExit();
                try (OutputStream outputStream = FileUtils.newOutputStream(outputFile)){
                    try (InputStream inputStream = BufrFile.class.getResource("/wmoBufr/bufr/" + file).openStream()) {
                        IOUtils.copy(inputStream, outputStream, buffer);
                    }
                }
            }

        } catch (IOException e) {
            // Any IOException is rethrown unchecked, so a failure to extract the tables surfaces
            // when the class is initialized.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse(final File file, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        this.file = file;
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        synchronized(BufrFile.class) {
            parse();
        }
    }

    private void parse() throws Exception {
        // Flags and their values alternate, each flag followed by its argument.
        final String[] args = new String[12];
        args[0] = "-tabledir_13.0";
        args[1] = BUFR_TABLE_DIR.getAbsolutePath();
        args[2] = "-inFile";
        args[3] = file.getAbsolutePath();
        args[4] = "-xmlContent";
        args[5] = "all";
        args[6] = "-xmlSpec";
        args[7] = "dummy.xml";
        args[8] = "-onlyData";
        args[9] = "y";
        args[10] = "-printContent";
        args[11] = "none";

        BufrFile.mainPgm(args);
        final BufrMessage[] msgs = BufrFile.getBufrMessages();
        // One header object is refilled for each alias of each message.
        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

        for(BufrMessage msg : msgs) {
            final String[] parameterName = msg.getParameters();
            final String[] unitName = msg.getUnits();

            for(int i = 0; i < parameterName.length; i++) {
                header.setLocationId(msg.getLocation());
                header.setParameterId(parameterName[i]);
                header.setUnit(unitName[i]);
                // The alias index equals the parameter's position, which setTimeSeriesHeader(j)
                // uses below.
                timeSeriesContentHandler.createTimeSeriesHeaderAlias(i, header);
            }

            long time = msg.getHeaderDateTime();
            final long timeStep = msg.getTimeIncrement();
            final float[] value = msg.getValues();
            // Values are stored step by step with one value per parameter, e.g. 3 parameters and
            // 12 values give 4 steps, and value[k] with k = step * 3 + column.
            final int steps = value.length / parameterName.length;
            final int columns = parameterName.length;

            int k = 0;
            for(int i = 0; i < steps; i++) {
                timeSeriesContentHandler.setTime(time);
                for(int j = 0; j < columns; j++) {
                    timeSeriesContentHandler.setTimeSeriesHeader(j);
                    timeSeriesContentHandler.setValue(value[k++]);
                    timeSeriesContentHandler.applyCurrentFields();
                }
                // Each step advances by the message's time increment from its header date and
                // time.
                time += timeStep;
            }
        }
    }
}
