// Stand-in for Paper's org.bukkit.Server: the members DratariaBank and the stand-in server use.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    OfflinePlayer[] getOfflinePlayers();

    OfflinePlayer getOfflinePlayer(UUID id);

    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
