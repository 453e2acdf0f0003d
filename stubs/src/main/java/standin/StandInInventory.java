// Stand-in for a server's chest inventory: a titled row of slots with its holder.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        // Any size works here, while Bukkit servers require a multiple of 9 from 9 to 54.
        this.items = new ItemStack[size];
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
