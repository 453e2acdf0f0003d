// Stand-in for Paper's org.bukkit.Bukkit: the static gateway to the running (stand-in) server.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
}
