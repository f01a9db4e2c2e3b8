// Stand-in for the host library's binary parser interface.
package nl.ixvodex.util.io;

import java.io.BufferedInputStream;

public interface BinaryParser<T> extends Parser<T> {
    void parse(BufferedInputStream inputStream, String virtualFileName, T contentHandler) throws Exception;
}
