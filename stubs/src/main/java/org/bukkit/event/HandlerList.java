// Stand-in for Paper's org.bukkit.event.HandlerList: holds every listener registered on the stand-in server.
package org.bukkit.event;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    /**
     * One map for all event types and one owner per listener, while Bukkit keeps a list per event.
     */
    private static final Map<Listener, Plugin> LISTENERS = new LinkedHashMap<>();

    public static synchronized void register(Listener listener, Plugin plugin) {
        LISTENERS.put(listener, plugin);
    }

    public static synchronized List<Listener> listeners() {
        return List.copyOf(LISTENERS.keySet());
    }

    public static synchronized void unregisterAll() {
        LISTENERS.clear();
    }

    public static synchronized void unregisterAll(Plugin plugin) {
        LISTENERS.values().removeIf(plugin::equals);
    }

    public static synchronized void unregisterAll(Listener listener) {
        LISTENERS.remove(listener);
    }
}
