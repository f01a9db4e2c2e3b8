// Stand-in for the SIP connection library's client: sends one command line and reads the reply line. The stand-in
// speaks plain text over TCP; a command ends with '\r', a reply ends with '\r' or '\n'.
package nl.ixvodex.lib.sipconnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SslSipClient {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    SslSipClient(Socket socket) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public String sendCommand(String commandLine) throws IOException {
        out.write(commandLine.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        StringBuilder reply = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\r' && c != '\n') reply.append((char) c);
        if (c == -1 && reply.length() == 0) throw new IOException("SIP connection closed without reply to " + commandLine.trim());
        return reply.toString();
    }

    void close() throws IOException {
        socket.close();
    }
}
