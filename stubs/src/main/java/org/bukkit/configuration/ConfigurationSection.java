// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values under dotted paths.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);
}
