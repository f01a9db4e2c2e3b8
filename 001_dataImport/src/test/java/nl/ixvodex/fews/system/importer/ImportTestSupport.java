/*
 * Two helpers for the importer tests: write stores text as UTF-8 in a file of the given folder and
 * returns that file, and run passes command-line arguments to ImportRunner.run and returns what
 * the resulting content handler prints, read back as UTF-8.
 */
package nl.ixvodex.fews.system.importer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs an import as the README's start command does and returns what the runner prints.
 */
public final class ImportTestSupport {
    private ImportTestSupport() {
    }

    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String run(String... args) throws Exception {
        ImportContentHandler handler = ImportRunner.run(args);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.print(new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }
}
