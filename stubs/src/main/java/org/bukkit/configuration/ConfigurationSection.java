/*
 * Stand-in for Paper's ConfigurationSection: values under dotted paths, nested sections, comments,
 * and the defaults of the root, which a getter without its own default falls back to.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values and comments live in nested maps keyed by one path segment each. Every child section
 * points to the root, and only the root holds the defaults, so get(path) without a fallback reads
 * its own value first and then the defaults at the full path from the root. The separator is
 * always '.', whereas Bukkit lets the root's options choose it.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final ConfigurationSection root;
    private final String path;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = null;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    // ------------------------------------------------------------------ structure

    /** The keys of this section, in order; with deep, also every nested path. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    /**
     * An empty path gives null here, whereas Bukkit returns the section itself.
     */
    public Object get(String path) {
        Object own = own(path);
        ConfigurationSection fallback = rootSection().defaults;
        return own != null || fallback == null ? own : fallback.get(fullPath(path));
    }

    public Object get(String path, Object fallback) {
        Object own = own(path);
        return own != null ? own : fallback;
    }

    /** Sets a value, making the sections on its path; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = values.get(head) instanceof ConfigurationSection section
                    ? section : createSection(head);
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    /** A new empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : sectionFor(path.substring(0, dot));
        String key = path.substring(dot + 1);
        ConfigurationSection section = new ConfigurationSection(rootSection(), parent.fullPath(key));
        parent.values.put(key, section);
        return section;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return ignoreDefault ? own(path) != null : contains(path);
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at the path, this returns the defaults' own
        // section object, so changes to it alter the defaults; Bukkit instead creates a new empty
        // section at the path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    // ------------------------------------------------------------------ typed getters

    public String getString(String path) {
        return text(get(path), null);
    }

    public String getString(String path, String fallback) {
        return text(get(path, null), fallback);
    }

    public int getInt(String path, int fallback) {
        return get(path, null) instanceof Number number ? number.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path, null) instanceof Number number ? number.longValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path, null) instanceof Number number ? number.doubleValue() : fallback;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path, null) instanceof Boolean value ? value : fallback;
    }

    /** The list at the path as text; an absent value or one that is not a list gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map<?, ?>) && !(item instanceof List<?>)) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ comments

    /** The comment lines above a key; a null line is a blank line. */
    public List<String> getComments(String path) {
        return commentsOf(path, false);
    }

    public void setComments(String path, List<String> lines) {
        setCommentsOf(path, lines, false);
    }

    public List<String> getInlineComments(String path) {
        return commentsOf(path, true);
    }

    public void setInlineComments(String path, List<String> lines) {
        setCommentsOf(path, lines, true);
    }

    private List<String> commentsOf(String path, boolean inline) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : getConfigurationSection(path.substring(0, dot));
        if (parent == null) {
            return new ArrayList<>();
        }
        List<String> lines = (inline ? parent.inlineComments : parent.comments).get(path.substring(dot + 1));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    private void setCommentsOf(String path, List<String> lines, boolean inline) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : sectionFor(path.substring(0, dot));
        Map<String, List<String>> target = inline ? parent.inlineComments : parent.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(path.substring(dot + 1));
        } else {
            target.put(path.substring(dot + 1), new ArrayList<>(lines));
        }
    }

    // ------------------------------------------------------------------ defaults

    public void setDefaults(ConfigurationSection defaults) {
        rootSection().defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return rootSection().defaults;
    }

    // ------------------------------------------------------------------ helpers

    /** Empties the section, comments included, before a file is loaded into it. */
    protected void clear() {
        values.clear();
        comments.clear();
        inlineComments.clear();
    }

    private Object own(String path) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.values.get(keys[index]) instanceof ConfigurationSection next)) {
                return null;
            }
            section = next;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    private ConfigurationSection sectionFor(String path) {
        return own(path) instanceof ConfigurationSection section ? section : createSection(path);
    }

    private ConfigurationSection rootSection() {
        return root == null ? this : root;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private static String text(Object value, String fallback) {
        return value == null || value instanceof ConfigurationSection ? fallback : value.toString();
    }
}
