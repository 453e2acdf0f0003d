// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: the YAML work is SnakeYAML's.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Empty for a missing or malformed file, as on a real server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        // This stub ignores all load failures silently, while Bukkit logs unreadable or malformed
        // files as errors and ignores only a missing file.
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException ignored) {
            // Nothing was loaded.
        }
        return configuration;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Malformed YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clear();
        if (loaded != null) {
            fill(this, (Map<?, ?>) loaded);
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Map<String, Object> tree = tree(this);
        return tree.isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                fill(section.createSection(String.valueOf(key)), child);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static Map<String, Object> tree(ConfigurationSection section) {
        Map<String, Object> tree = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                tree.put(key, value instanceof ConfigurationSection child ? tree(child) : value));
        return tree;
    }
}
