// Stand-in for Paper's org.bukkit.command.CommandSender, an Adventure Audience with permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
