// Stand-in for the host library's NEFIS store (the model maker's binary format; not rebuilt here). It reads a
// plain text layout of its own instead:
// - the .def file declares, one per line, a group and then its elements ('#' starts a comment line):
//     group <name> <dimension size>
//     element <name> <integer|real|character> <values per group index>
// - the .dat file holds the values, one per line, in the order of the .def file: group by group, for each
//   group index, element by element; a character value takes the whole line (trailing blanks dropped, as in
//   NEFIS's blank padded fixed width strings).
package nl.ixvodex.lib.nefis;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NefisStore {
    private final Map<String, Group> groups = new LinkedHashMap<>();

    public NefisStore(File defFile, File datFile) throws IOException {
        Group group = null;
        for (String line : Files.readAllLines(defFile.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] words = trimmed.split("\\s+");
            if (words.length == 3 && words[0].equals("group")) {
                group = new Group(Integer.parseInt(words[2]));
                groups.put(words[1], group);
            } else if (words.length == 4 && words[0].equals("element") && group != null) {
                group.elements.put(words[1], new Element(words[2], Integer.parseInt(words[3]), group.dimensionSize));
            } else {
                throw new IOException(defFile + ": not a group or element declaration: " + line);
            }
        }
        try (BufferedReader reader = Files.newBufferedReader(datFile.toPath(), StandardCharsets.UTF_8)) {
            for (Group g : groups.values()) {
                for (int index = 0; index < g.dimensionSize; index++) {
                    for (Element element : g.elements.values()) {
                        for (int i = 0; i < element.count; i++) {
                            String line = reader.readLine();
                            if (line == null) throw new IOException(datFile + ": ends before all values of " + defFile + " are read");
                            element.values.add(element.type.equals("character") ? line.replaceAll("\\s+$", "") : line.trim());
                        }
                    }
                }
            }
        }
    }

    public Group getGroup(String name) throws IOException {
        Group res = groups.get(name);
        if (res == null) throw new IOException("No group " + name + " in the NEFIS store");
        return res;
    }

    public void close() {
        groups.clear();
    }

    public static class Group {
        private final int dimensionSize;
        private final Map<String, Element> elements = new LinkedHashMap<>();

        Group(int dimensionSize) {
            this.dimensionSize = dimensionSize;
        }

        public Integer getDimensionSize() {
            return dimensionSize;
        }

        public Element getElement(String name) throws IOException {
            Element res = elements.get(name);
            if (res == null) throw new IOException("No element " + name + " in the NEFIS group");
            return res;
        }
    }

    public static class Element {
        private final String type;
        private final int count;
        // all values: count values for each group index
        private final List<String> values;

        Element(String type, int count, int dimensionSize) throws IOException {
            if (!type.equals("integer") && !type.equals("real") && !type.equals("character")) throw new IOException("Unknown NEFIS element type " + type);
            this.type = type;
            this.count = count;
            this.values = new ArrayList<>(count * dimensionSize);
        }

        /**
         * @return the values of all group indices
         */
        public int[] getIntegerValues() {
            int[] res = new int[values.size()];
            for (int i = 0; i < res.length; i++) res[i] = Integer.parseInt(values.get(i));
            return res;
        }

        public String[] getStringValues() {
            return values.toArray(new String[0]);
        }

        public float[] getRealValues() {
            return toFloats(values);
        }

        /**
         * @return the values at one group index (for a history group, one time step)
         */
        public float[] getRealValues(int index) {
            return toFloats(values.subList(index * count, (index + 1) * count));
        }

        private static float[] toFloats(List<String> texts) {
            float[] res = new float[texts.size()];
            for (int i = 0; i < res.length; i++) res[i] = Float.parseFloat(texts.get(i));
            return res;
        }
    }
}
