// Stand-in for the host library's DebugUtils: helpers that keep copies of server requests and responses in a
// debug folder.
package nl.ixvodex.util.io;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DebugUtils {
    private DebugUtils() {
    }

    /**
     * The sub folder of the folder named by the time in the date pattern (created); the folder itself when there is
     * no pattern, null when there is no folder.
     */
    public static File getTimeStampSubFolder(File folder, String datePattern, long time, TimeZone timeZone) {
        if (folder == null || datePattern == null) return folder;
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.US);
        format.setTimeZone(timeZone);
        File subFolder = new File(folder, format.format(new Date(time)));
        subFolder.mkdirs();
        return subFolder;
    }

    /**
     * A stream that reads the given stream and writes all bytes read to the file; closing it closes both.
     */
    public static InputStream getDebugInputStream(InputStream in, File file) throws IOException {
        OutputStream copy = Files.newOutputStream(file.toPath());
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b != -1) copy.write(b);
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) copy.write(buffer, offset, n);
                return n;
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    copy.close();
                }
            }
        };
    }

    public static InputStream getDebugInputStream(HttpURLConnection connection, File file) throws IOException {
        return getDebugInputStream(connection.getInputStream(), file);
    }
}
