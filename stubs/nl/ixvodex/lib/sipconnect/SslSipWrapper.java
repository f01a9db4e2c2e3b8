// Stand-in for the SIP connection library's secured connection factory. The stand-in opens a plain TCP connection
// to the URL's host and port and logs in with a "LOGIN user,password" line when a user is given.
package nl.ixvodex.lib.sipconnect;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

public class SslSipWrapper {
    public static final SslSipWrapper INSTANCE = new SslSipWrapper();

    protected SslSipWrapper() {
    }

    public SslSipClient connect(URL url, String username, String password) throws IOException {
        SslSipClient client = new SslSipClient(new Socket(url.getHost(), url.getPort()));
        if (username != null) {
            String reply = client.sendCommand("LOGIN " + username + ',' + (password == null ? "" : password) + '\r');
            if (reply.startsWith("?")) throw new IOException("SIP login refused: " + reply);
        }
        return client;
    }
}
