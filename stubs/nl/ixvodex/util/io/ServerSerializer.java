// Stand-in for the host library's serializer that sends content to a server.
package nl.ixvodex.util.io;

import java.net.URL;

public interface ServerSerializer<T> {
    void serialize(T content, URL url, String username, String password) throws Exception;
}
