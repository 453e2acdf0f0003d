/*
 * Keeps a PlaceholderAPI expansion registered only while PlaceholderAPI is enabled, the owning
 * plugin is enabled and the config toggle allows it. start registers this object as an event
 * listener and tries to register at once. Later PlaceholderAPI enable and disable events register
 * or tear down the expansion again. registered and unregister are the shared state, and the
 * returned Runnable ends the whole integration.
 */
package com.fenrorel.bank.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Owns one optional PlaceholderAPI expansion, following PlaceholderAPI being enabled or disabled. */
public final class OptionalPlaceholderIntegration implements Listener, Runnable {

    private final JavaPlugin plugin;
    /**
     * Gives placeholder values for a player; the expansion also calls it with null to get the
     * values shared by everyone.
     */
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final Set<String> keys;
    /**
     * Holds the live expansion's close, or a no-op before any registration, so disconnect can
     * always run it.
     */
    private Runnable unregister = () -> {};
    private boolean registered;

    private OptionalPlaceholderIntegration(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                           String identifier, Set<String> keys,
                                           Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.keys = keys;
        this.offlineValues = offlineValues;
    }

    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                 String identifier, Set<String> keys) {
        return start(plugin, values, identifier, keys, Map::of);
    }

    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                 String identifier, Set<String> keys,
                                 Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        OptionalPlaceholderIntegration integration =
            new OptionalPlaceholderIntegration(plugin, values, identifier, keys, offlineValues);
        plugin.getServer().getPluginManager().registerEvents(integration, plugin);
        integration.registerIfAvailable();
        return integration;
    }

    @EventHandler
    public void onEnable(PluginEnableEvent event) {
        // The plugin name is matched exactly and case-sensitively; events for other plugins are
        // ignored.
        if (event.getPlugin().getName().equals("PlaceholderAPI")) registerIfAvailable();
    }

    @EventHandler
    public void onDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) disconnect();
    }

    private void registerIfAvailable() {
        // Guards against double registration when both start and the enable event fire.
        if (registered || !plugin.isEnabled()) return;
        if (!plugin.getConfig().getBoolean("integrations.placeholderapi.enabled", true)) return;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) return;
        try {
            PluginPlaceholderExpansion expansion =
                new PluginPlaceholderExpansion(plugin, values, identifier, keys, offlineValues);
            // On refusal registered stays false, so a later PlaceholderAPI enable event retries.
            if (!expansion.register()) {
                plugin.getLogger().warning("PlaceholderAPI namespace could not register: " + identifier);
                return;
            }
            // registered is set before start, so a failure in start reaches the catch and
            // disconnect closes the half-started expansion.
            this.unregister = expansion::close;
            this.registered = true;
            expansion.start();
            plugin.getLogger().info("PlaceholderAPI expansion registered: " + identifier);
        } catch (RuntimeException | LinkageError failure) {
            disconnect();
            plugin.getLogger().warning("Optional PlaceholderAPI integration unavailable: "
                + failure.getClass().getSimpleName());
        }
    }

    private void disconnect() {
        // Errors while closing are swallowed, so the state below is always reset and registration
        // can be tried again.
        try { unregister.run(); } catch (RuntimeException | LinkageError ignored) {}
        this.unregister = () -> {};
        this.registered = false;
    }

    @Override
    public void run() {
        // Removing the listener as well stops later PlaceholderAPI enable events from registering
        // again.
        disconnect();
        HandlerList.unregisterAll(this);
    }
}
