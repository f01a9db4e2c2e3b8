// Stand-in for the host library's consumer interface of the configured file name pattern.
package nl.ixvodex.util;

public interface FileNamePatternConsumer {
    void setFileNamePattern(WildcardPattern pattern);
}
