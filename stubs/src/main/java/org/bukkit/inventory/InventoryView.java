// Stand-in for Paper's org.bukkit.inventory.InventoryView (an interface since 1.21).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}
