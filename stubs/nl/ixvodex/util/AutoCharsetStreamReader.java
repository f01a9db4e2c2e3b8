// Stand-in for the host library's reader that takes the charset from a byte order mark, else the default.
package nl.ixvodex.util;

import java.io.ByteArrayInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AutoCharsetStreamReader extends FilterReader {
    public AutoCharsetStreamReader(InputStream inputStream, Charset defaultCharset) throws IOException {
        super(open(inputStream, defaultCharset));
    }

    private static InputStreamReader open(InputStream in, Charset defaultCharset) throws IOException {
        // The first three bytes are read once; a stream that ends before them is not read again (a commons-vfs
        // stream closes itself at its end).
        byte[] head = new byte[3];
        int n = 0;
        int b = 0;
        while (n < 3 && (b = in.read()) != -1) head[n++] = (byte) b;
        int skip = 0;
        Charset charset = defaultCharset;
        if (n == 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            skip = 3;
            charset = StandardCharsets.UTF_8;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            skip = 2;
            charset = StandardCharsets.UTF_16BE;
        } else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            skip = 2;
            charset = StandardCharsets.UTF_16LE;
        }
        InputStream rest = new ByteArrayInputStream(head, skip, n - skip);
        if (b != -1) rest = new SequenceInputStream(rest, in);
        return new InputStreamReader(rest, charset);
    }
}
