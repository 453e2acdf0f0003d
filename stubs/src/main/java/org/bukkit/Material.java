// Stand-in for Paper's org.bukkit.Material: only the materials DratariaBank's menu shows.
package org.bukkit;

public enum Material {
    GOLD_NUGGET,
    GOLD_BLOCK,
    EMERALD,
    LIME_CONCRETE,
    RED_CONCRETE
}
