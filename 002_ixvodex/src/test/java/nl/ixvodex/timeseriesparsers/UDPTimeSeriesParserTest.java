/*
 * Checks the UDP parser against a local peer socket. It sends the table name as one datagram and
 * reads CSV from the replies; a reply of exactly 16000 bytes means another datagram follows. The
 * peer runs in a CompletableFuture so the blocking run call can talk to it. The first test checks
 * the request text and the rows in the period; the second checks that a missing follow-up datagram
 * ends in a timeout.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class UDPTimeSeriesParserTest {
    @Test
    public void sendsTableNameAndReadsCsvFromFullAndLastDatagram() throws Exception {
        StringBuilder csv = new StringBuilder("time,a\n");
        // the last row, 12:41, starts in the full first datagram and ends in the second
        for (int minute = 0; csv.length() < 16000; minute++) csv.append(String.format("2020-02-01 %02d:%02d,1.5\n", minute / 60, minute % 60));
        byte[] bytes = csv.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port on the loopback address, which is then passed to the parser.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[100], 100);
                    peer.receive(in);
                    // The first reply is exactly 16000 bytes, so the parser must wait for the
                    // second before parsing.
                    peer.send(new DatagramPacket(bytes, 0, 16000, in.getSocketAddress()));
                    peer.send(new DatagramPacket(bytes, 16000, bytes.length - 16000, in.getSocketAddress()));
                    // The received request text is returned so the main thread can check it after
                    // run.
                    return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // DATE_TIME maps column "time" with its pattern, and VALUE maps column "a" to location
            // L1 and parameter H. The period keeps only 12:40 and 12:41, one on each side of the
            // datagram split.
            String out = run("UDPTimeSeriesParser", "http://127.0.0.1:" + peer.getLocalPort(), "--table-name", "table1",
                    "--column", "DATE_TIME,time,yyyy-MM-dd HH:mm", "--column", "VALUE,a,L1,H", "--period", "2020-02-01T12:40,2020-02-01T12:41");
            assertEquals("table1", request.get());
            assertEquals("series location=L1 parameter=H\n"
                    + "  2020-02-01T12:40:00Z 1.5 flag=0\n"
                    + "  2020-02-01T12:41:00Z 1.5 flag=0\n", out);
        }
    }

    @Test
    public void receiveTimeoutFailsTheImport() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[100], 100);
                    peer.receive(in);
                    // a full datagram announces another one that never comes
                    peer.send(new DatagramPacket(new byte[16000], 16000, in.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The 500 ms timeout bounds how long the parser waits for the second datagram.
            run("UDPTimeSeriesParser", "http://127.0.0.1:" + peer.getLocalPort(), "--table-name", "table1", "--column", "DATE_TIME,time,yyyy-MM-dd HH:mm",
                    "--column", "VALUE,a,L1,H", "--property", "connectionTimeOutMillis=500");
            // Reached only if run returns without throwing.
            fail("the import succeeded without the announced datagram");
        } catch (SocketTimeoutException e) {
            // expected
        }
    }
}
