// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False while PlaceholderAPI is disabled or the identifier is taken. */
    public boolean register() {
        return PlaceholderApiPlugin.register(this);
    }

    public final boolean unregister() {
        return PlaceholderApiPlugin.unregister(this);
    }
}
