// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the members DratariaBank calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String getName();

    double getBalance(OfflinePlayer player);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
