// Stand-in for the SIP connection library's helpers that open and close a client.
package nl.ixvodex.lib.sipconnect;

import java.io.IOException;
import java.net.URL;

public final class SslSipUtils {
    private SslSipUtils() {
    }

    public static SslSipClient openConnection(SslSipWrapper wrapper, URL url, String username, String password) throws IOException {
        return wrapper.connect(url, username, password);
    }

    public static void closeConnection(SslSipClient client) throws IOException {
        client.close();
    }
}
