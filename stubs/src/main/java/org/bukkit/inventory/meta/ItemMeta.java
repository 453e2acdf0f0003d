// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: the display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();

    void displayName(Component displayName);

    List<Component> lore();

    void lore(List<? extends Component> lore);
}
