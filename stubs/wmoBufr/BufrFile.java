// Stands in for the wmoBufr decoder's BufrFile (served by no registry): decodes a BUFR file through netcdf-java's
// BUFR reading (ucar.nc2.iosp.bufr of edu.ucar:bufr, with its WMO tables), message by message, whatever the
// layout of each; each subset (observation) becomes one BufrMessage. Of the decoder's options it takes -inFile
// and the table folder of -tabledir_<version>, which must hold the decoder's five tables
// (/wmoBufr/bufr/*.formatted); its XML and print options are ignored: nothing is written.
package wmoBufr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.StructureDataIterator;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Structure;
import ucar.nc2.iosp.bufr.Message;
import ucar.nc2.iosp.bufr.MessageScanner;
import ucar.unidata.io.RandomAccessFile;

public class BufrFile {
    static final String[] TABLES = {"categTab.formatted", "codeFlagTab.formatted", "commonTab.formatted", "descTab.formatted", "seqTab.formatted"};

    private static BufrMessage[] bufrMessages = new BufrMessage[0];

    public static void mainPgm(String[] args) throws IOException {
        String inFile = null;
        File tableDir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-inFile")) inFile = args[i + 1];
            if (args[i].startsWith("-tabledir")) tableDir = new File(args[i + 1]);
        }
        if (inFile == null || tableDir == null) throw new IllegalArgumentException("BufrFile needs -inFile <file> and -tabledir_<version> <folder>");
        for (String table : TABLES) {
            if (!new File(tableDir, table).isFile()) throw new IOException("No BUFR table " + table + " in " + tableDir);
        }
        List<BufrMessage> res = new ArrayList<>();
        // netcdf-java reads only the messages of the first message's layout: each message is opened on its own
        RandomAccessFile raf = new RandomAccessFile(inFile, "r");
        try {
            if (!MessageScanner.isValidFile(raf)) throw new IOException(inFile + ": not a BUFR file");
            MessageScanner scanner = new MessageScanner(raf);
            while (scanner.hasNext()) {
                Message message = scanner.next();
                if (message == null) continue;
                NetcdfFile file = NetcdfFile.openInMemory(inFile + "#" + message.getStartPos(), scanner.getMessageBytes(message));
                try {
                    Structure observations = (Structure) file.findVariable("obs");
                    if (observations == null) throw new IOException(inFile + ": no BUFR observations");
                    StructureDataIterator iterator = observations.getStructureIterator();
                    while (iterator.hasNext()) res.add(new BufrMessage(observations, iterator.next()));
                } finally {
                    file.close();
                }
            }
        } finally {
            raf.close();
        }
        bufrMessages = res.toArray(new BufrMessage[0]);
    }

    /**
     * @return the messages (one per subset) of the file of the last mainPgm
     */
    public static BufrMessage[] getBufrMessages() {
        return bufrMessages;
    }
}
