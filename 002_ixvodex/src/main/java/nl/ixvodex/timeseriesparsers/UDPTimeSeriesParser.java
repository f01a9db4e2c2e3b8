/*
 * Requests one datagram table over UDP and feeds the reply into the general CSV parser. The table
 * name from the metadata is sent to the URL's host and port, and reply packets are collected until
 * a shorter one arrives; their text is then parsed as one CSV with the same metadata.
 * setTimeSeriesTableMetadata must be called before parse. The socket timeout comes from
 * setProperties or setConnectionTimeout and defaults to 10000 ms.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadataConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses UDP stream and passes all timeseries into the TimeSeriesContentHandler.
 *
 */
public class UDPTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesTableMetadataConsumer, BackupServerUrlConsumer, PropertiesConsumer {

    private static final Logger log = LogManager.getLogger();
    private TimeSeriesTableMetadata metaData = null;
    /**
     * This is the socket receive timeout in milliseconds; setConnectionTimeout replaces it only
     * with a positive value.
     */
    private int connectionTimeout = 10000;

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        // Both checks run before any socket opens, so missing metadata or a missing table name
        // fails without any network traffic.
        if (metaData == null) {
            throw new Exception("TimeSeriesTableMetadata not initialized. Configure this in your import module.");
        }
        final String tableName = metaData.getTableName();
        if (tableName == null) {
            throw new Exception(
                "Table name of TimeSeriesTableMetadata not defined. This should be equal to the id of the datagram to retrieve.");
        }
        // try-with-resources closes the socket on every exit, including the early return after a
        // send failure.
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            datagramSocket.setSoTimeout(connectionTimeout);
            InetAddress address = InetAddress.getByName(url.getHost());
            // the table name is sent as the request content
            byte[] buf = tableName.getBytes();
            log.info("Sending package for TimeSeriesTableMetaData " + tableName);
            DatagramPacket packet = new DatagramPacket(buf, 0, buf.length, address, url.getPort());
            try {
                datagramSocket.send(packet);
            } catch (Exception ex) {
                log.error("Error sending packet: " + ex.getMessage());
                // A send failure is only logged; parse returns normally and the handler receives
                // nothing.
                return;
            }

            // retrieve the csv response and pass it to the contentHandler
            byte[] response = new byte[16000];
            // One 16000-byte buffer is reused for every packet; each receive overwrites it and
            // updates the packet length.
            packet = new DatagramPacket(response, response.length);
            StringBuilder sb = new StringBuilder(response.length);
            // a completely filled packet means more data follows
            boolean morePackets = true;
            while(morePackets) {
                try {
                    datagramSocket.receive(packet);
                } catch (Exception ex) {
                    // A receive failure, including a timeout, is logged and thrown, so the import
                    // fails; text already received is not parsed.
                    log.error("Error receiving packet: " + ex.getMessage());
                    throw ex;
                }
                // For example, replies of 16000, 16000 and 500 bytes take three receives, and the
                // 500-byte packet ends the loop.
                morePackets = packet.getLength() == response.length;
                // Only the received length is copied, since the buffer may still hold bytes from a
                // longer earlier packet.
                byte[] receivedData = Clasz.bytes.copyOfArrayRange(packet.getData(), 0, packet.getLength());
                try {
                    String string =  new String( receivedData , "UTF-8");
                    sb.append(string);
                    if (log.isDebugEnabled()) {
                        log.debug(string);
                    }
                } catch (UnsupportedEncodingException e) {
                    // do nothing
                }
            }
            GeneralCsvTimeSeriesParser parser = new GeneralCsvTimeSeriesParser();
            parser.setTimeSeriesTableMetadata(metaData);
            // The collected text is parsed as one CSV by the general parser with the same
            // metadata; the two names are only labels given to the reader and the parser.
            parser.parse(new LineReader(new StringReader(sb.toString()), "responseCache.csv"), "csvTimeSeriesParser.csv" , contentHandler);
        }
    }

    @Override
    public void setTimeSeriesTableMetadata(TimeSeriesTableMetadata metaData) {
        this.metaData = metaData;
    }

    @Override
    public void setProperties(Properties properties) {
        // The property connectionTimeOutMillis overrides the timeout; when it is absent, the
        // current value is kept.
        this.connectionTimeout = properties.getInt("connectionTimeOutMillis", this.connectionTimeout);
    }


    @Override
    public void setBackupServerUrls(URL[] backupServerUrls) {
        // do nothing
    }

    public void setConnectionTimeout(int timeoutMillis) {
        if (timeoutMillis > 0) {
            this.connectionTimeout = timeoutMillis;
        }

    }


}
