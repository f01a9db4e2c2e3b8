// Stand-in for the host's import module: picks a parser, hands it its configuration through the consumer
// interfaces it implements, opens the input through the project's VirtualFile, calls the parse of the parser's
// interface with an ImportContentHandler and prints what the handler received.
package nl.ixvodex.fews.system.importer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.fews.system.plugin.dataImport.DeprecatedTimeSeriesDirParser;
import nl.ixvodex.fews.system.plugin.dataImport.VirtualFile;
import nl.ixvodex.fews.system.plugin.WorkflowPlugin;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.DatabaseParser;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.io.auth.AuthProviderConsumer;
import nl.ixvodex.util.io.auth.BasicAuthProvider;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadataConsumer;

import org.apache.commons.vfs.VFS;

public class ImportRunner {
    static final String[] PACKAGES = {"nl.ixvodex.timeseriesparsers.", "nl.ixvodex.timeseriesserializers.", "nl.ixvodex.fews.system.plugin.dataImport.", ""};

    static final String USAGE = "usage: ImportRunner <parser class> [constructor arguments...] <file|folder|URL|database file> [options]\n"
            + "options: --property key=value   --header location,parameter[,qualifier...]   --period start,end\n"
            + "         --time-zero time   --grid-start NW|SW   --backup-url URL   --timeout millis\n"
            + "         --user name   --password secret   --grid rows,cols,x,y,dx,dy   --time-zone GMT+01:00   --charset name\n"
            + "         --export <serializer class> --destination file|URL   (hands what was read to the serializer)\n"
            + "a workflow plug-in (WorkflowPlugin) gets its config file as input\n"
            + "         --file-time pattern (the time of each file from its name, e.g. 'eta'yyyyMMddHH)\n"
            + "         after a --header: --header-point x,y   --header-labels label,...   --header-domain parameter,...\n"
            + "         --unit unit (of the --header before it)\n"
            + "times as yyyy-MM-dd'T'HH:mm[:ss] in GMT; --grid gives the first (north-west) cell centre and the cell size";

    final List<String> positional = new ArrayList<>();
    final Properties.Builder properties = new Properties.Builder();
    final List<TimeSeriesHeader> headers = new ArrayList<>();
    final List<URL> backupUrls = new ArrayList<>();
    Period period = null;
    long timeZero = Long.MIN_VALUE;
    GridCornerType gridStart = null;
    int timeout = -1;
    String fileTimePattern = null;
    String user = null;
    String password = null;
    Charset charset = StandardCharsets.UTF_8;
    String exportClass = null;
    String destination = null;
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
        if (runner.exportClass != null) runner.export();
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
                    header.setTimeStep(IrregularTimeStep.INSTANCE); // the host's wanted headers always carry a time step
                    if (parts.length > 2) header.setQualifierIds(Arrays.copyOfRange(parts, 2, parts.length));
                    headers.add(header);
                    break;
                case "--header-point":
                    String[] xy = value.split(",");
                    lastHeader().setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0)));
                    break;
                case "--header-labels":
                    lastHeader().setGeometry(new ProfileGeometry(GeoDatum.WGS_1984, value.split(",")));
                    break;
                case "--header-domain":
                    lastHeader().setDomainParameterIds(value.split(","));
                    break;
                case "--unit":
                    if (headers.isEmpty()) throw new IllegalArgumentException("--unit follows the --header it belongs to");
                    ((DefaultTimeSeriesHeader) headers.get(headers.size() - 1)).setUnit(value);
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
                case "--file-time":
                    fileTimePattern = value;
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
                case "--export":
                    exportClass = value;
                    break;
                case "--destination":
                    destination = value;
                    break;
                case "--table-name":
                    tableName = value;
                    break;
                case "--column":
                    tableColumns.add(value.split(",", -1));
                    break;
                case "--time-step":
                    long stepMillis = Long.parseLong(value);
                    headerTimeStep = stepMillis > 0 ? SimpleEquidistantTimeStep.getInstance(stepMillis) : IrregularTimeStep.INSTANCE;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + arg + "\n" + USAGE);
            }
        }
        if (positional.size() < 2) throw new IllegalArgumentException(USAGE);
        if (headerTimeStep != null) for (TimeSeriesHeader h : headers) ((DefaultTimeSeriesHeader) h).setTimeStep(headerTimeStep);
    }

    /**
     * Hands what the content handler received, as TimeSeriesContent, to the serializer: a ServerSerializer gets the
     * destination URL, user and password, an XmlSerializer a non-repairing XML writer on the destination file.
     */
    @SuppressWarnings("unchecked")
    void export() throws Exception {
        if (destination == null) throw new IllegalArgumentException("--export needs --destination");
        Object serializer = findClass(exportClass).getDeclaredConstructor().newInstance();
        if (serializer instanceof PropertiesConsumer) ((PropertiesConsumer) serializer).setProperties(properties.build());
        TimeSeriesContent content = new ReceivedTimeSeriesContent(handler);
        if (serializer instanceof ServerSerializer && destination.contains("://")) {
            ((ServerSerializer<TimeSeriesContent>) serializer).serialize(content, new URL(destination), user, password);
        } else if (serializer instanceof XmlSerializer) {
            try (OutputStream out = new FileOutputStream(destination)) {
                XMLOutputFactory factory = XMLOutputFactory.newInstance();
                factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
                XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");
                ((XmlSerializer<TimeSeriesContent>) serializer).serialize(content, writer, destination);
                writer.close();
            }
        } else {
            throw new IllegalArgumentException(exportClass + " can not write to " + destination);
        }
    }

    DefaultTimeSeriesHeader lastHeader() {
        if (headers.isEmpty()) throw new IllegalArgumentException("--header-point, --header-labels and --header-domain follow a --header");
        return (DefaultTimeSeriesHeader) headers.get(headers.size() - 1);
    }

    /**
     * netcdf-java 4.2 reads java.version as "1.x" when its THREDDS catalog reader is loaded: the host loads that
     * reader as on Java 1.8 before a catalog URL (*.xml) is read.
     */
    static void loadThreddsCatalogReader() {
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "1.8");
        try {
            Class.forName("thredds.catalog.XMLEntityResolver");
        } catch (ClassNotFoundException | LinkageError e) {
            // no THREDDS on the class path
        } finally {
            System.setProperty("java.version", version);
        }
    }

    static long parseTime(String text) throws ParseException {
        String pattern = text.length() > 16 ? "yyyy-MM-dd'T'HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd";
        return new FastDateFormat(pattern, TimeZoneUtils.GMT, Locale.US).parseToMillis(text);
    }

    Object createParser() throws Exception {
        String name = positional.get(0);
        List<String> arguments = positional.subList(1, positional.size() - 1);
        Class<?> clasz = findClass(name);
        for (Constructor<?> constructor : clasz.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != arguments.size()) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = convert(arguments.get(i), types[i]);
            return constructor.newInstance(values);
        }
        throw new IllegalArgumentException(name + " has no public constructor with " + arguments.size() + " arguments");
    }

    static Class<?> findClass(String name) throws ClassNotFoundException {
        for (String pack : PACKAGES) {
            try {
                return Class.forName(pack + name);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new ClassNotFoundException("No class " + name);
    }

    private static Object convert(String text, Class<?> type) {
        if (text.equals("null") && !type.isPrimitive()) return null;
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type.isEnum()) return Enum.valueOf(type.asSubclass(Enum.class), text);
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
        if (parser instanceof AuthProviderConsumer && user != null) ((AuthProviderConsumer) parser).setAuthTokenProvider(new BasicAuthProvider(user, password));
        if (parser instanceof TimeSeriesTableMetadataConsumer && (tableName != null || !tableColumns.isEmpty())) {
            ((TimeSeriesTableMetadataConsumer) parser).setTimeSeriesTableMetadata(createTableMetadata());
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
        if (parser instanceof WorkflowPlugin) { // the input is the plug-in's config file
            WorkflowPluginHost.run((WorkflowPlugin) parser, new File(input), handler, timeZero != Long.MIN_VALUE ? timeZero : System.currentTimeMillis() / 3600000L * 3600000L);
            return;
        }
        if (input.contains("://") || input.startsWith("file:")) {
            if (!(parser instanceof ServerParser)) throw new IllegalArgumentException(parser.getClass().getSimpleName() + " is no ServerParser for " + input);
            configure(parser, null);
            if (input.toLowerCase(Locale.ROOT).endsWith(".xml")) loadThreddsCatalogReader();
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
        if (fileTimePattern != null) handler.setTime(handler.getDefaultTimeZone(), fileTimePattern, file.getName());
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

    /** The time step of the wanted series (--time-step millis, 0 for irregular), as the host's headers carry it. */
    TimeStep headerTimeStep = null;

    String tableName = null;
    final List<String[]> tableColumns = new ArrayList<>();

    /**
     * The table layout the host hands a TimeSeriesTableMetadataConsumer: --table-name and, in column order,
     * --column DATE_TIME,name,pattern or --column VALUE,name,location,parameter[,unit].
     */
    TimeSeriesTableMetadata createTableMetadata() {
        int n = tableColumns.size();
        TimeSeriesTableMetadata.ColumnType[] types = new TimeSeriesTableMetadata.ColumnType[n];
        String[] names = new String[n];
        String[] dateTimeFormats = new String[n];
        String[] locationIds = new String[n];
        String[] parameterIds = new String[n];
        String[] units = new String[n];
        for (int i = 0; i < n; i++) {
            String[] column = tableColumns.get(i);
            types[i] = TimeSeriesTableMetadata.ColumnType.valueOf(column[0].toUpperCase(Locale.ROOT));
            names[i] = column.length > 1 ? column[1] : null;
            if (types[i] == TimeSeriesTableMetadata.ColumnType.DATE_TIME) {
                dateTimeFormats[i] = column[2];
            } else {
                locationIds[i] = column[2];
                parameterIds[i] = column[3];
                units[i] = column.length > 4 ? column[4] : null;
            }
        }
        return new TimeSeriesTableMetadata(tableName, types, names, dateTimeFormats, locationIds, parameterIds, null, units,
                new nl.ixvodex.util.function.Supplier[n], new int[n], new int[n], new String[n], new String[n], new String[n],
                new boolean[n], new boolean[n], new boolean[n], new boolean[n], new String[n], new String[n], false,
                nl.ixvodex.util.ConfigFile.NONE);
    }
}
