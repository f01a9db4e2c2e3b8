// Stand-in for the host library's Properties: an immutable, ordered set of typed key/value pairs.
package nl.ixvodex.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Properties {
    public static final Properties NONE = new Properties(Collections.emptyMap());

    private final Map<String, Object> map;

    private Properties(Map<String, Object> map) {
        this.map = map;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public String getString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key, int defaultValue) {
        Object value = map.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.parseBoolean(value.toString().trim());
    }

    public double getDouble(String key, double defaultValue) {
        Object value = map.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Properties && ((Properties) o).map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static final class Builder {
        private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

        public Builder addString(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Builder addInt(String key, int value) {
            map.put(key, value);
            return this;
        }

        public Builder addFloat(String key, float value) {
            map.put(key, value);
            return this;
        }

        public Builder addDouble(String key, double value) {
            map.put(key, value);
            return this;
        }

        public Builder addBoolean(String key, boolean value) {
            map.put(key, value);
            return this;
        }

        public Builder addDateTime(String key, long value) {
            map.put(key, new java.util.Date(value));
            return this;
        }

        public Properties build() {
            if (map.isEmpty()) return NONE;
            return new Properties(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
        }
    }

    /**
     * The value, or null when the key is absent.
     */
    public String getString(String key) {
        return getString(key, null);
    }
}
