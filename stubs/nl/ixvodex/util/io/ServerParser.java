// Stand-in for the host library's server parser interface.
package nl.ixvodex.util.io;

import java.net.URL;

public interface ServerParser<T> extends Parser<T> {
    void parse(URL url, String username, String password, T contentHandler) throws Exception;
}
