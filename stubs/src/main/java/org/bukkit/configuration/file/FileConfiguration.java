// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        // A null file gives NullPointerException here; Bukkit throws IllegalArgumentException.
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public abstract String saveToString();
}
