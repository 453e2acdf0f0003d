// Stand-in for Paper's org.bukkit.configuration.MemorySection: a section kept in memory, nested by dots.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    /** With {@code deep}, the values of nested sections appear under their dotted paths. */
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            // Unlike Bukkit, whose deep listing also keeps each nested section under its own path,
            // this stub lists only the leaves, so an empty nested section disappears.
            if (deep && value instanceof ConfigurationSection section) {
                section.getValues(true).forEach((child, childValue) -> result.put(key + "." + child, childValue));
            } else {
                result.put(key, value);
            }
        });
        return result;
    }

    @Override
    public Object get(String path) {
        // This stub never falls back to default values, unlike Bukkit's get, and its path
        // separator is always a dot.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1))
                : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        if (!(values.get(key) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            values.put(key, new MemorySection());
        }
        ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    protected void clear() {
        values.clear();
    }
}
