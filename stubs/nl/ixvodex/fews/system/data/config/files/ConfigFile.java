// Stand-in for the host's configuration file of a module instance, which the host reads with castor. The stand-in's
// own format is plain text, one element a line: "<element> <value>" or "<element> <attribute>=<value> ...", '#'
// starts a comment. unmarshal reads an ImportRun from it: each line "import" starts an import entry, followed by its
// elements folder, failedFolder, backupFolder, dataFeedId, idMapId, unitConversionsId, flagConversionsId,
// importTimeZone, validate, missingValue (repeatable) and
//   timeSeriesSet parameterId=.. locationId=..|locationSetId=.. timeStep=SETS900 [expiryDays=..]
//   tolerance parameterId=.. locationId=..|locationSetId=.. timeUnit=minute unitCount=5
//   startTimeShift parameterId=.. locationId=.. relativePeriod=hour,-6
// The other elements (location, parameter, id maps, conversions) are the host's configuration: see ImportRunner.
package nl.ixvodex.fews.system.data.config.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.ixvodex.fews.castor.ImportRun;
import nl.ixvodex.fews.castor.ImportRunComplexType;
import nl.ixvodex.fews.castor.StartTimeShiftComplexType;
import nl.ixvodex.fews.castor.TimeSeriesSetComplexType;
import nl.ixvodex.fews.castor.TimeStampToleranceComplexType;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;

import org.exolab.castor.xml.ValidationException;

public class ConfigFile {
    /** One line: the element name and its value or its attributes. */
    public static final class Element {
        private final String name;
        private final String value;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final int lineNumber;

        Element(String name, String value, int lineNumber) {
            this.name = name;
            this.value = value;
            this.lineNumber = lineNumber;
        }

        public String getName() {
            return name;
        }

        public String getValue() throws ValidationException {
            if (value == null) throw new ValidationException("Line " + lineNumber + ": " + name + " needs a value");
            return value;
        }

        /**
         * @return the attribute's value, or null when the line does not have it
         */
        public String getAttribute(String attribute) {
            return attributes.get(attribute);
        }

        public String getRequiredAttribute(String attribute) throws ValidationException {
            String res = attributes.get(attribute);
            if (res == null) throw new ValidationException("Line " + lineNumber + ": " + name + " needs " + attribute + "=");
            return res;
        }
    }

    private final File file;
    private final List<Element> elements = new ArrayList<>();

    public ConfigFile(File file) throws IOException {
        this.file = file;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int hash = line.indexOf('#');
            String[] words = (hash == -1 ? line : line.substring(0, hash)).trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            if (words.length == 1 || words[1].indexOf('=') == -1) {
                elements.add(new Element(words[0], words.length == 1 ? null : String.join(" ", List.of(words).subList(1, words.length)), i + 1));
                continue;
            }
            Element element = new Element(words[0], null, i + 1);
            for (int j = 1; j < words.length; j++) {
                int eq = words[j].indexOf('=');
                if (eq == -1) throw new IOException(file + " line " + (i + 1) + ": " + words[j] + " is no attribute=value");
                element.attributes.put(words[j].substring(0, eq), words[j].substring(eq + 1));
            }
            elements.add(element);
        }
    }

    public String getName() {
        return file.getName();
    }

    public List<Element> getElements() {
        return Collections.unmodifiableList(elements);
    }

    /**
     * The stand-in reads an ImportRun only; lines of the host's configuration are skipped.
     */
    public Object unmarshal(Class<?> clasz, TaskRunDescriptor taskRunDescriptor) throws ValidationException {
        if (clasz != ImportRun.class) throw new ValidationException("The stand-in reads no " + clasz.getName());
        ImportRun res = new ImportRun();
        ImportRunComplexType entry = null;
        for (Element element : elements) {
            if (element.name.equals("import")) {
                entry = new ImportRunComplexType();
                res.add_import(entry);
                continue;
            }
            if (isHostElement(element.name)) continue;
            if (entry == null) throw new ValidationException(getName() + " line " + element.lineNumber + ": " + element.name + " before the first import");
            switch (element.name) {
                case "folder": entry.setFolder(element.getValue()); break;
                case "failedFolder": entry.setFailedFolder(element.getValue()); break;
                case "backupFolder": entry.setBackupFolder(element.getValue()); break;
                case "dataFeedId": entry.setDataFeedId(element.getValue()); break;
                case "idMapId": entry.setIdMapId(element.getValue()); break;
                case "unitConversionsId": entry.setUnitConversionsId(element.getValue()); break;
                case "flagConversionsId": entry.setFlagConversionsId(element.getValue()); break;
                case "importTimeZone": entry.setImportTimeZone(element.getValue()); break;
                case "validate": entry.setValidate(Boolean.parseBoolean(element.getValue())); break;
                case "missingValue": entry.addMissingValue(parseFloat(element, element.getValue())); break;
                case "timeSeriesSet":
                    String expiryDays = element.getAttribute("expiryDays");
                    entry.addTimeSeriesSet(new TimeSeriesSetComplexType(element.getRequiredAttribute("parameterId"), element.getAttribute("locationId"),
                            element.getAttribute("locationSetId"), element.getRequiredAttribute("timeStep"), expiryDays == null ? 0 : (int) parseFloat(element, expiryDays)));
                    break;
                case "tolerance":
                    entry.addTolerance(new TimeStampToleranceComplexType(element.getRequiredAttribute("parameterId"), element.getAttribute("locationId"),
                            element.getAttribute("locationSetId"), element.getRequiredAttribute("timeUnit"), (int) parseFloat(element, element.getRequiredAttribute("unitCount"))));
                    break;
                case "startTimeShift":
                    entry.addStartTimeShift(new StartTimeShiftComplexType(element.getRequiredAttribute("parameterId"), element.getRequiredAttribute("locationId"),
                            element.getRequiredAttribute("relativePeriod")));
                    break;
                default:
                    throw new ValidationException(getName() + " line " + element.lineNumber + ": unknown element " + element.name);
            }
        }
        return res;
    }

    private static boolean isHostElement(String name) {
        return List.of("location", "locationSet", "parameter", "idMap", "unitConversion", "flagConversion").contains(name);
    }

    private float parseFloat(Element element, String text) throws ValidationException {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            throw new ValidationException(getName() + " line " + element.lineNumber + ": " + text + " is no number", e);
        }
    }
}
