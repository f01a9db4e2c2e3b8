// Stand-in for the host library's file parser interface.
package nl.ixvodex.util.io;

import java.io.File;

public interface FileParser<T> extends Parser<T> {
    void parse(File file, T contentHandler) throws Exception;
}
