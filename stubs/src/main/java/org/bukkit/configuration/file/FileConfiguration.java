// Stand-in for the Bukkit server API's FileConfiguration, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A tree of values read from and written to a file, addressed by dotted paths ("a.b.c"). A
 * section is a map of keys to values or further sections, kept in file order.
 */
public abstract class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    /** Parses text into a map of keys to values (nested maps for sections). */
    protected abstract Map<String, Object> parse(String text) throws IOException;

    /** Writes the tree as text. */
    protected abstract String saveToString();

    protected Map<String, Object> getRoot() {
        return root;
    }

    /** The value at the path: a String, Number, Boolean, List, or for a section an unmodifiable map; null if absent. */
    public Object get(String path) {
        Object value = find(path);
        if (value instanceof Map) {
            return Collections.unmodifiableMap((Map<?, ?>) value);
        }
        return value;
    }

    public boolean contains(String path) {
        return find(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return find(path) instanceof Map;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** The value as text (numbers and booleans too); def if absent or a section. */
    public String getString(String path, String def) {
        Object value = find(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    /** A number's int value, or a text's if it reads as a whole number; def otherwise. */
    public int getInt(String path, int def) {
        Object value = find(path);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** The value if it is a boolean; def otherwise. */
    public boolean getBoolean(String path, boolean def) {
        Object value = find(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /**
     * Sets the value at the path, creating the sections on the way; null removes it. A map becomes
     * a section.
     */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.", -1);
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                section.put(keys[i], next);
            }
            section = castSection(next);
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.remove(last);
        } else {
            section.put(last, value instanceof Map ? copySection((Map<?, ?>) value) : value);
        }
    }

    /** The keys of the top level, or with deep every path in file order, each section before its contents. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(root, "", deep, keys);
        return keys;
    }

    /** Replaces all values with those read from the file (UTF-8). */
    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Replaces all values with those read from the reader, which is then closed. */
    public void load(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        try (Reader in = reader) {
            in.transferTo(text);
        }
        loadFromString(text.toString());
    }

    /** Replaces all values with those in the text. */
    private void loadFromString(String text) throws IOException {
        Map<String, Object> parsed = parse(text);
        root = parsed == null ? new LinkedHashMap<>() : copySection(parsed);
    }

    /** Writes the values to the file (UTF-8), creating its folder if needed. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(saveToString());
        }
    }

    private Object find(String path) {
        if (path.isEmpty()) {
            return root;
        }
        Object current = root;
        for (String key : path.split("\\.", -1)) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    private static void collectKeys(Map<String, Object> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof Map) {
                collectKeys(castSection(entry.getValue()), path + ".", true, keys);
            }
        }
    }

    /** A copy of the map with string keys, its nested maps copied the same way. */
    private static Map<String, Object> copySection(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value instanceof Map ? copySection((Map<?, ?>) value) : value);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castSection(Object section) {
        return (Map<String, Object>) section;
    }
}
