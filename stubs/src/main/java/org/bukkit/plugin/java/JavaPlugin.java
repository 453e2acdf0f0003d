// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: data folder, config, resources, commands and logger.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server before the plug-in is enabled, as a real server's plug-in loader does. */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = new Logger(meta.getName(), null) {
        };
        this.logger.setParent(server.getLogger());
    }

    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Sets the flag, then runs {@link #onEnable()} or {@link #onDisable()}. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, which also sets the jar's config.yml as defaults when loading, this stub
        // loads only the file on disk.
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (resource == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " because it already exists.");
                return;
            }
            Files.createDirectories(target.toPath().getParent());
            Files.write(target.toPath(), resource.readAllBytes());
        } catch (IOException exception) {
            // This stub throws on a write failure, while Bukkit's saveResource logs the error and
            // returns.
            throw new UncheckedIOException(exception);
        }
    }

    public PluginCommand getCommand(String name) {
        // Bukkit also tries the name prefixed with the plug-in's name and a colon; this stub looks
        // up only the plain name.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
