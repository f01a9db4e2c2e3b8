// Stand-in for the host library's reader that takes the charset from a byte order mark, else the default.
package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class AutoCharsetStreamReader extends FilterReader {
    public AutoCharsetStreamReader(InputStream inputStream, Charset defaultCharset) throws IOException {
        super(open(inputStream, defaultCharset));
    }

    private static InputStreamReader open(InputStream inputStream, Charset defaultCharset) throws IOException {
        BufferedInputStream in = inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream);
        in.mark(3);
        int b0 = in.read(), b1 = in.read(), b2 = in.read();
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) return new InputStreamReader(in, StandardCharsets.UTF_8);
        in.reset();
        if (b0 == 0xFE && b1 == 0xFF) {
            in.skip(2);
            return new InputStreamReader(in, StandardCharsets.UTF_16BE);
        }
        if (b0 == 0xFF && b1 == 0xFE) {
            in.skip(2);
            return new InputStreamReader(in, StandardCharsets.UTF_16LE);
        }
        return new InputStreamReader(in, defaultCharset);
    }
}
