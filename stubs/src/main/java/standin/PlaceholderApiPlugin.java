// Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions while it is enabled.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static volatile boolean enabled;

    @Override
    public void onEnable() {
        enabled = true;
    }

    @Override
    public void onDisable() {
        enabled = false;
        EXPANSIONS.clear();
    }

    public static boolean register(PlaceholderExpansion expansion) {
        return enabled && EXPANSIONS.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(key(expansion.getIdentifier()), expansion);
    }

    public static PlaceholderExpansion expansion(String identifier) {
        return EXPANSIONS.get(key(identifier));
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
