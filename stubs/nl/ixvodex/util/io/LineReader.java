// Stand-in for the host library's LineReader: a BufferedReader that skips comment (and optionally
// empty) lines, splits lines into fields and counts lines.
package nl.ixvodex.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import nl.ixvodex.util.TextUtils;
import java.io.FileInputStream;

public class LineReader extends BufferedReader {
    private static final int MIN_MARK_LIMIT = 1 << 20;

    private final String virtualFileName;
    private char commentLinePrefix = '\0';
    private boolean skipEmptyLines = false;
    private int lineNumber = 0;
    private int markedLineNumber = 0;
    private String currentLine = null;

    public LineReader(Reader reader, String virtualFileName) {
        super(reader, MIN_MARK_LIMIT);
        this.virtualFileName = virtualFileName;
    }

    public LineReader(InputStream inputStream, Charset charset, String virtualFileName) {
        this(new InputStreamReader(inputStream, charset), virtualFileName);
    }

    public String getVirtualFileName() {
        return virtualFileName;
    }

    public void setCommentLinePrefix(char commentLinePrefix) {
        this.commentLinePrefix = commentLinePrefix;
    }

    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getCurrentLine() {
        return currentLine;
    }

    public String getFileAndLineNumber() {
        return virtualFileName + ':' + lineNumber;
    }

    @Override
    public String readLine() throws IOException {
        if (pushedBackLine != null) {
            currentLine = pushedBackLine;
            pushedBackLine = null;
            return currentLine;
        }
        while (true) {
            String line = super.readLine();
            if (line == null) {
                currentLine = null;
                return null;
            }
            lineNumber++;
            if (commentLinePrefix != '\0' && !line.isEmpty() && line.charAt(0) == commentLinePrefix) continue;
            if (skipEmptyLines && line.trim().isEmpty()) continue;
            currentLine = line;
            return line;
        }
    }

    public void skipLines(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            if (readLine() == null) return;
        }
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        super.mark(Math.max(readAheadLimit, MIN_MARK_LIMIT));
        markedLineNumber = lineNumber;
        markedPushedBackLine = pushedBackLine;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        lineNumber = markedLineNumber;
        pushedBackLine = markedPushedBackLine;
    }

    public String[] readLine(char separator) throws IOException {
        String line = readLine();
        if (line == null) return null;
        return TextUtils.split(line, separator);
    }

    public String[] readLine(char separator, char quote) throws IOException {
        String line = readLine();
        if (line == null) return null;
        return split(line, separator, quote);
    }

    /**
     * @return the number of fields on the line (also when larger than the buffer) or -1 at the end.
     */
    public int readLine(char separator, String[] buffer) throws IOException {
        return copy(readLine(separator), buffer);
    }

    public int readLine(char separator, char quote, String[] buffer) throws IOException {
        return copy(readLine(separator, quote), buffer);
    }

    /**
     * @return the length of the line, -1 at the end, -2 when the line fills the buffer or does not fit in it.
     */
    public int readLine(char[] buffer) throws IOException {
        String line = readLine();
        if (line == null) return -1;
        if (line.length() >= buffer.length) {
            // a full buffer does not show the line's end, so it counts as too long; not read: the next read
            // returns the same line (into a larger buffer)
            pushedBackLine = line;
            return -2;
        }
        line.getChars(0, line.length(), buffer, 0);
        return line.length();
    }

    private static int copy(String[] fields, String[] buffer) {
        if (fields == null) return -1;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = i < fields.length ? fields[i] : null;
        }
        return fields.length;
    }

    static String[] split(String line, char separator, char quote) {
        ArrayList<String> res = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0, n = line.length(); i < n; i++) {
            char c = line.charAt(i);
            if (c == quote) {
                if (quoted && i + 1 < n && line.charAt(i + 1) == quote) {
                    field.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
                continue;
            }
            if (!quoted && c == separator) {
                if (separator == ' ' && field.length() == 0 && !any) continue;
                res.add(field.toString());
                field.setLength(0);
                any = false;
                if (separator == ' ') {
                    while (i + 1 < n && line.charAt(i + 1) == ' ') i++;
                }
                continue;
            }
            field.append(c);
            any = true;
        }
        if (field.length() > 0 || separator != ' ') res.add(field.toString());
        return res.toArray(new String[0]);
    }

    /** A line handed back by readLine(char[]) because it did not fit. */
    private String pushedBackLine = null;
    private String markedPushedBackLine = null;
    /**
     * Reads the file at the path; the path is the virtual file name.
     */
    public LineReader(String fileName, Charset charset) throws IOException {
        this(new InputStreamReader(new FileInputStream(fileName), charset), fileName);
    }
}
