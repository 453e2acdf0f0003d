// Stand-in for Paper's org.bukkit.event.server.PluginDisableEvent.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginDisableEvent extends PluginEvent {
    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
