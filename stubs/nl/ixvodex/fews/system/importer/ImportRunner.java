// Stand-in for the host's import module: picks a parser, hands it its configuration through the consumer
// interfaces it implements, opens the input through the project's VirtualFile, calls the parse of the parser's
// interface with an ImportContentHandler and prints what the handler received.
package nl.ixvodex.fews.system.importer;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.fews.system.plugin.dataImport.DeprecatedTimeSeriesDirParser;
import nl.ixvodex.fews.system.plugin.dataImport.VirtualFile;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.DatabaseParser;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.commons.vfs.VFS;

public class ImportRunner {
    static final String[] PACKAGES = {"nl.ixvodex.timeseriesparsers.", "nl.ixvodex.fews.system.plugin.dataImport.", ""};

    static final String USAGE = "usage: ImportRunner <parser class> [constructor arguments...] <file|folder|URL|database file> [options]\n"
            + "options: --property key=value   --header location,parameter[,qualifier...]   --period start,end\n"
            + "         --time-zero time   --grid-start NW|SW   --backup-url URL   --timeout millis\n"
            + "         --user name   --password secret   --grid rows,cols,x,y,dx,dy   --time-zone GMT+01:00   --charset name\n"
            + "times as yyyy-MM-dd'T'HH:mm[:ss] in GMT; --grid gives the first (north-west) cell centre and the cell size";

    final List<String> positional = new ArrayList<>();
    final Properties.Builder properties = new Properties.Builder();
    final List<TimeSeriesHeader> headers = new ArrayList<>();
    final List<URL> backupUrls = new ArrayList<>();
    Period period = null;
    long timeZero = Long.MIN_VALUE;
    GridCornerType gridStart = null;
    int timeout = -1;
    String user = null;
    String password = null;
    Charset charset = StandardCharsets.UTF_8;
    final ImportContentHandler handler = new ImportContentHandler();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        ImportContentHandler handler = run(args);
        handler.print(System.out);
        for (String warning : handler.getWarnings()) System.err.println("warning: " + warning);
    }

    /**
     * Runs the import as the command line says and returns the content handler with what the parser pushed.
     */
    public static ImportContentHandler run(String... args) throws Exception {
        ImportRunner runner = new ImportRunner();
        runner.readOptions(args);
        runner.importInput();
        return runner.handler;
    }

    void readOptions(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("--")) {
                positional.add(arg);
                continue;
            }
            if (i + 1 == args.length) throw new IllegalArgumentException("Option " + arg + " needs a value\n" + USAGE);
            String value = args[++i];
            switch (arg) {
                case "--property":
                    int eq = value.indexOf('=');
                    if (eq == -1) throw new IllegalArgumentException("--property needs key=value");
                    properties.addString(value.substring(0, eq), value.substring(eq + 1));
                    break;
                case "--header":
                    String[] parts = value.split(",", -1);
                    DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(parts[0], parts.length > 1 ? parts[1] : null);
                    if (parts.length > 2) header.setQualifierIds(Arrays.copyOfRange(parts, 2, parts.length));
                    headers.add(header);
                    break;
                case "--period":
                    String[] times = value.split(",");
                    period = new Period(parseTime(times[0]), parseTime(times[1]));
                    break;
                case "--time-zero":
                    timeZero = parseTime(value);
                    break;
                case "--grid-start":
                    gridStart = GridCornerType.valueOf(value.toUpperCase(Locale.ROOT));
                    break;
                case "--backup-url":
                    backupUrls.add(new URL(value));
                    break;
                case "--timeout":
                    timeout = Integer.parseInt(value);
                    break;
                case "--user":
                    user = value;
                    break;
                case "--password":
                    password = value;
                    break;
                case "--grid":
                    String[] g = value.split(",");
                    handler.setOverrulingGeometry(RegularGridGeometry.create(GeoDatum.WGS_1984,
                            GeoDatum.WGS_1984.createXYZ(Double.parseDouble(g[2]), Double.parseDouble(g[3]), 0),
                            Double.parseDouble(g[4]), Double.parseDouble(g[5]), Integer.parseInt(g[0]), Integer.parseInt(g[1])));
                    break;
                case "--time-zone":
                    handler.setDefaultTimeZone(TimeZoneUtils.parseTimeZone(value));
                    break;
                case "--charset":
                    charset = Charset.forName(value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + arg + "\n" + USAGE);
            }
        }
        if (positional.size() < 2) throw new IllegalArgumentException(USAGE);
    }

    static long parseTime(String text) throws ParseException {
        String pattern = text.length() > 16 ? "yyyy-MM-dd'T'HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd";
        return new FastDateFormat(pattern, TimeZoneUtils.GMT, Locale.US).parseToMillis(text);
    }

    Object createParser() throws Exception {
        String name = positional.get(0);
        List<String> arguments = positional.subList(1, positional.size() - 1);
        Class<?> clasz = null;
        for (String pack : PACKAGES) {
            try {
                clasz = Class.forName(pack + name);
                break;
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        if (clasz == null) throw new ClassNotFoundException("No parser class " + name);
        for (Constructor<?> constructor : clasz.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != arguments.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = convert(arguments.get(i), types[i]);
            return constructor.newInstance(values);
        }
        throw new IllegalArgumentException(name + " has no public constructor with " + arguments.size() + " arguments");
    }

    private static Object convert(String text, Class<?> type) {
        if (text.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        return text;
    }

    void configure(Object parser, File inputDir) {
        if (period != null) handler.setWantedPeriod(period);
        if (!headers.isEmpty()) handler.setWantedHeaders(headers.toArray(new TimeSeriesHeader[0]));
        if (parser instanceof PropertiesConsumer) ((PropertiesConsumer) parser).setProperties(properties.build());
        if (parser instanceof TimeSeriesHeadersConsumer) ((TimeSeriesHeadersConsumer) parser).setTimeSeriesHeaders(headers.toArray(new TimeSeriesHeader[0]));
        if (parser instanceof PeriodConsumer) ((PeriodConsumer) parser).setPeriod(period == null ? Period.ANY_TIME : period);
        if (parser instanceof TimeZeroConsumer) ((TimeZeroConsumer) parser).setTimeZero(timeZero != Long.MIN_VALUE ? timeZero : System.currentTimeMillis() / 3600000L * 3600000L);
        if (parser instanceof GridStartPointConsumer && gridStart != null) ((GridStartPointConsumer) parser).setGridStartPoint(gridStart);
        if (parser instanceof BackupServerUrlConsumer) {
            ((BackupServerUrlConsumer) parser).setBackupServerUrls(backupUrls.toArray(new URL[0]));
            if (timeout != -1) ((BackupServerUrlConsumer) parser).setConnectionTimeout(timeout);
        }
        if (parser instanceof VirtualInputDirConsumer && inputDir != null) {
            ((VirtualInputDirConsumer) parser).setVirtualInputDir(fileName -> openFile(new File(fileName).isAbsolute() ? new File(fileName) : new File(inputDir, fileName)).getLineReader(charset));
        }
    }

    static VirtualFile openFile(File file) throws java.io.IOException {
        return new VirtualFile(VFS.getManager().resolveFile(file.getAbsolutePath()));
    }

    @SuppressWarnings("unchecked")
    void importInput() throws Exception {
        Object parser = createParser();
        String input = positional.get(positional.size() - 1);
        if (input.contains("://") || input.startsWith("file:")) {
            if (!(parser instanceof ServerParser)) throw new IllegalArgumentException(parser.getClass().getSimpleName() + " is no ServerParser for " + input);
            configure(parser, null);
            try (VirtualFile virtualFile = new VirtualFile(new URL(input))) {
                ((ServerParser<TimeSeriesContentHandler>) parser).parse(virtualFile.getServerUrl(), user, password, handler);
            }
            return;
        }
        File file = new File(input);
        if (!file.exists()) throw new IllegalArgumentException("Input " + input + " does not exist");
        if (file.isDirectory()) {
            if (parser instanceof DeprecatedTimeSeriesDirParser) {
                configure(parser, file);
                ((DeprecatedTimeSeriesDirParser) parser).parse(file, handler);
                return;
            }
            File[] files = file.listFiles(f -> f.isFile() && (!(parser instanceof FileFilter) || ((FileFilter) parser).accept(f)));
            Arrays.sort(files);
            for (File f : files) importFile(createParser(), f);
            return;
        }
        importFile(parser, file);
    }

    @SuppressWarnings("unchecked")
    void importFile(Object parser, File file) throws Exception {
        configure(parser, file.getAbsoluteFile().getParentFile());
        try (VirtualFile virtualFile = openFile(file)) {
            String name = virtualFile.getVirtualFileName();
            if (parser instanceof DatabaseParser && virtualFile.isConnectionSupported()) {
                ((DatabaseParser<TimeSeriesContentHandler>) parser).parse(virtualFile.getConnection(), handler);
            } else if (parser instanceof TextParser) {
                try (LineReader reader = virtualFile.getLineReader(charset)) {
                    ((TextParser<TimeSeriesContentHandler>) parser).parse(reader, name, handler);
                }
            } else if (parser instanceof BinaryParser) {
                ((BinaryParser<TimeSeriesContentHandler>) parser).parse(virtualFile.getInputStream(), name, handler);
            } else if (parser instanceof XmlParser) {
                ((XmlParser<TimeSeriesContentHandler>) parser).parse(virtualFile.getXmlStreamReader(), name, handler);
            } else if (parser instanceof FileParser) {
                ((FileParser<TimeSeriesContentHandler>) parser).parse(virtualFile.getLocalFile(), handler);
            } else if (parser instanceof ServerParser) {
                ((ServerParser<TimeSeriesContentHandler>) parser).parse(file.toURI().toURL(), user, password, handler);
            } else {
                throw new IllegalArgumentException(parser.getClass().getName() + " implements no parser interface for a file");
            }
        }
    }
}
