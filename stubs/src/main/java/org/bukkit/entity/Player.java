// Stand-in for Paper's org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    boolean performCommand(String command);
}
