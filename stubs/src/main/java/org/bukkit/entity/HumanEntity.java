// Stand-in for Paper's org.bukkit.entity.HumanEntity: the inventory members DratariaBank's menu uses.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender {
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
