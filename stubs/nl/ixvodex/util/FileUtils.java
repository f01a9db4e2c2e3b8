// Stand-in for the host library's FileUtils: file names, extensions and streams.
package nl.ixvodex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * The name after the last folder separator, without the part from the last dot.
     */
    public static String getNameWithoutExt(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * The extension after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getFileExt(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    public static String getFileExt(File file) {
        return getFileExt(file.getName());
    }

    public static String getPathWithOtherExtension(String path, String extension) {
        String ext = getFileExt(path);
        String withoutExt = ext.isEmpty() && !path.endsWith(".") ? path : path.substring(0, path.length() - ext.length() - 1);
        return withoutExt + '.' + extension;
    }

    public static File getFileWithOtherExtension(File file, String extension) {
        return new File(getPathWithOtherExtension(file.getPath(), extension));
    }

    public static FileFilter getExtFilter(final String extension) {
        return file -> file.isFile() && getFileExt(file).equalsIgnoreCase(extension);
    }

    public static void deleteIfExists(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    public static void delete(File file) throws IOException {
        Files.delete(file.toPath());
    }

    public static File moveToDirectory(File file, File directory, CopyOption[] options) throws IOException {
        File target = new File(directory, file.getName());
        Files.move(file.toPath(), target.toPath(), options);
        return target;
    }

    public static OutputStream newOutputStream(File file) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath()));
    }

    public static BufferedInputStream newBufferedInputStream(File file) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath()));
    }

    public static BufferedInputStream newBufferedInputStream(File file, int bufferSize) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file.toPath()), bufferSize);
    }

    public static void writeText(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The host watches the progress of large reads through this; the stand-in hands the stream on as it is.
     */
    public static InputStream createInputStreamMonitor(Object source, long startNanos, InputStream inputStream, long compressedSize, long size) {
        return inputStream;
    }
}
