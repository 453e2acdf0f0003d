/*
 * Serves placeholder requests from a snapshot rebuilt by a scheduled task, instead of computing
 * values on each request. start fills the snapshot and schedules refresh every 100 ticks on the
 * server thread. onRequest only reads the snapshot, and close cancels the task, empties the
 * snapshot and unregisters.
 */
package com.fenrorel.bank.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Captures runtime state on the server thread, then serves only that immutable snapshot. */
public final class PluginPlaceholderExpansion extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final PlaceholderSnapshot snapshot;
    private BukkitTask task;
    /**
     * Limits the failure warning to once per run of failures; a successful refresh resets it.
     */
    private boolean warned;

    public PluginPlaceholderExpansion(JavaPlugin plugin,
                                      Function<Player, Map<String, String>> values,
                                      String identifier,
                                      Set<String> keys,
                                      Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.snapshot = new PlaceholderSnapshot(keys);
        this.offlineValues = offlineValues;
    }

    @Override
    public @NotNull String getIdentifier() {
        return identifier;
    }

    @Override
    public @NotNull String getAuthor() {
        return "Northwind Studios";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning true keeps the expansion registered across PlaceholderAPI reloads, so close has to
     * unregister it explicitly.
     */
    @Override
    public boolean persist() {
        return true;
    }

    public void start() {
        refresh();
        this.task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 1L, 100L);
    }

    private void refresh() {
        try {
            // Calling values with null yields the global values; a failure here or in
            // offlineValues empties the whole snapshot.
            Map<String, String> global = Map.copyOf(values.apply(null));
            Map<UUID, Map<String, String>> players = new HashMap<>();
            offlineValues.get().forEach((id, data) -> players.put(id, Map.copyOf(data)));
            // Online players are added after the offline data, so their live values replace any
            // offline entry for the same UUID. A player whose values throw keeps the offline
            // entry, or falls back to the global values.
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                try { players.put(player.getUniqueId(), Map.copyOf(values.apply(player))); }
                catch (RuntimeException ignored) {}
            }
            snapshot.replace(global, players);
            warned = false;
        } catch (RuntimeException failure) {
            snapshot.clear();
            if (!warned) plugin.getLogger().warning("Placeholder snapshot unavailable: " + identifier);
            warned = true;
        }
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player looks up only the global values.
        return snapshot.lookup(player == null ? null : player.getUniqueId(), params);
    }

    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        snapshot.clear();
        unregister();
    }
}
