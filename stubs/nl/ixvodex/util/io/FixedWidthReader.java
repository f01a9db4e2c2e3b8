// Stand-in for the host library's FixedWidthReader: reads the lines of a LineReader, skips comment lines and
// cuts lines into fields of fixed widths.
package nl.ixvodex.util.io;

import java.io.IOException;

public class FixedWidthReader {
    private final LineReader reader;
    private String commentLinePrefix = null;

    public FixedWidthReader(LineReader reader) {
        this.reader = reader;
    }

    /**
     * Lines starting with the prefix are skipped.
     */
    public void setCommentLinePrefix(String commentLinePrefix) {
        this.commentLinePrefix = commentLinePrefix == null || commentLinePrefix.isEmpty() ? null : commentLinePrefix;
    }

    public int getLineNumber() {
        return reader.getLineNumber();
    }

    /**
     * @return the next line that is no comment line, or null at the end
     */
    public String readLine() throws IOException {
        while (true) {
            String line = reader.readLine();
            if (line == null) return null;
            if (commentLinePrefix != null && line.startsWith(commentLinePrefix)) continue;
            return line;
        }
    }

    /**
     * Cuts the next line into fields of the widths, each trimmed; fields past the end of the line are empty.
     *
     * @return the fields, or null at the end
     */
    public String[] readLineTrimElements(int[] widths) throws IOException {
        String line = readLine();
        if (line == null) return null;
        String[] res = new String[widths.length];
        int start = 0;
        for (int i = 0; i < widths.length; i++) {
            int begin = Math.min(start, line.length());
            int end = Math.min(start + widths[i], line.length());
            res[i] = line.substring(begin, end).trim();
            start += widths[i];
        }
        return res;
    }
}
