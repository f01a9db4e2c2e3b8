// Stand-in for the host library's consumer interface through which the import hands a parser its configuration.
package nl.ixvodex.util;

public interface PropertiesConsumer {
    void setProperties(Properties properties);
}
