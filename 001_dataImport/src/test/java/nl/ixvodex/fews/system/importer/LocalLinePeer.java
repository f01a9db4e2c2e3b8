/*
 * A daemon thread accepts one connection on a free loopback port, gathers bytes into a command
 * until '\r', records it, writes the function's answer plus '\r' in ISO-8859-1, and goes on until
 * the stream ends. Commands are read as single bytes turned into chars, so both directions use one
 * byte per character. close shuts the server socket, which also ends an accept still waiting.
 */
package nl.ixvodex.fews.system.importer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Plays a line protocol server for tests: a TCP peer on 127.0.0.1 that reads commands ending with '\r', records
 * them and answers each with the line the given function makes of it.
 */
public final class LocalLinePeer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final List<String> commands = new ArrayList<>();

    public LocalLinePeer(Function<String, String> answer) throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Only the first connection is served; when it ends the thread ends too, so each peer
            // serves a single client.
            try (Socket socket = serverSocket.accept(); InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                StringBuilder command = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    if (c != '\r') {
                        command.append((char) c);
                        continue;
                    }
                    synchronized (commands) {
                        commands.add(command.toString());
                    }
                    out.write((answer.apply(command.toString()) + '\r').getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    command.setLength(0);
                }
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so a peer left waiting does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
