// Stand-in for the host library's IOUtils: stream copying and reading, and XML parsing through an XmlParser.
package nl.ixvodex.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.XmlParser;

public final class IOUtils {

    private IOUtils() {
    }

    public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, new byte[8192]);
        return out.toByteArray();
    }

    public static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] res = new byte[length];
        readFully(in, res);
        return res;
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n == -1) throw new EOFException("Stream ended after " + offset + " of " + buffer.length + " bytes");
            offset += n;
        }
    }

    public static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), UTF8_CHARSET);
    }

    public static String readAll(Reader reader) throws IOException {
        StringBuilder res = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        while ((n = reader.read(buffer)) != -1) res.append(buffer, 0, n);
        return res.toString();
    }

    public static String readText(InputStream in, String name, Charset charset) throws IOException {
        return new String(readBytes(in), charset);
    }

    public static String readText(InputStream in, String name) throws IOException {
        return readText(in, name, UTF8_CHARSET);
    }

    public static String[] readLines(LineReader reader, int count) throws IOException {
        String[] res = new String[count];
        for (int i = 0; i < count; i++) {
            res[i] = reader.readLine();
            if (res[i] == null) throw new EOFException("Expected " + count + " lines in " + reader.getVirtualFileName());
        }
        return res;
    }

    /**
     * Hands the parser a namespace-aware XML reader that stands at START_DOCUMENT. Checked exceptions other than
     * IOException (XML errors, parse errors) come out as an IOException naming the virtual file.
     */
    public static <T> void parse(InputStream in, String virtualFileName, XmlParser<T> parser, T contentHandler) throws IOException {
        try {
            XMLStreamReader reader = XmlUtils.createStreamReader(in, virtualFileName);
            try {
                parser.parse(reader, virtualFileName, contentHandler);
            } finally {
                reader.close();
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(virtualFileName + ": " + e.getMessage(), e);
        }
    }

    public static String readText(LineReader reader) throws IOException {
        return readAll(reader);
    }
    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
}
