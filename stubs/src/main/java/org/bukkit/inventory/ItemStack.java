// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material with a display name and lore.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * There is no amount and no equals override, so stacks match only by identity, unlike Bukkit.
 */
public class ItemStack {
    private final Material type;
    private Meta meta = new Meta(null, null);

    public ItemStack(Material type) {
        this.type = Objects.requireNonNull(type, "type");
    }

    public Material getType() {
        return type;
    }

    /** A copy, as on a real server: changes count once set back with {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        return new Meta(meta.displayName, meta.lore);
    }

    /**
     * A null meta throws NullPointerException here, while Bukkit accepts null and clears the meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = new Meta(itemMeta.displayName(), itemMeta.lore());
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;

        private Meta(Component displayName, List<Component> lore) {
            this.displayName = displayName;
            this.lore = lore;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public List<Component> lore() {
            return lore;
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }
    }
}
