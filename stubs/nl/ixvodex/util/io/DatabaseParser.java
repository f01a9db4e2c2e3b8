// Stand-in for the host library's database parser interface.
package nl.ixvodex.util.io;

import java.sql.Connection;

public interface DatabaseParser<T> extends Parser<T> {
    void parse(Connection connection, T contentHandler) throws Exception;
}
