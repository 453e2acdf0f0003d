// Stand-in for a connected Minecraft player: messages, commands and an open inventory print to the console.
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Passes permission checks, chat messages and commands on to its StandInServer. Opening an
 * inventory records a view and prints the menu title, then each filled slot's name and lore.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    boolean online;
    boolean op;
    InventoryView openView;

    StandInPlayer(StandInServer server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatch(this, command);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new View(inventory, this);
        server.print(name, Component.text("[menu] ").append(((StandInInventory) inventory).title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                Component line = Component.text("[slot " + slot + "] ")
                        .append(meta.displayName() == null ? Component.text(item.getType().name()) : meta.displayName());
                if (meta.lore() != null) {
                    for (Component lore : meta.lore()) {
                        line = line.append(Component.text(" | ")).append(lore);
                    }
                }
                server.print(name, line);
            }
        }
        return openView;
    }

    @Override
    public void closeInventory() {
        // This only forgets the view, whereas Bukkit also fires InventoryCloseEvent to listeners.
        openView = null;
    }

    private record View(Inventory getTopInventory, HumanEntity getPlayer) implements InventoryView {
    }
}
