// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: replaces %identifier_params% in a text.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import standin.PlaceholderApiPlugin;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match -> {
            PlaceholderExpansion expansion = PlaceholderApiPlugin.expansion(match.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, match.group(2));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }
}
