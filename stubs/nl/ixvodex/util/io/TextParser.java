// Stand-in for the host library's text parser interface.
package nl.ixvodex.util.io;

public interface TextParser<T> extends Parser<T> {
    void parse(LineReader reader, String virtualFileName, T contentHandler) throws Exception;
}
