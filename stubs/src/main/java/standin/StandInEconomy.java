// Stand-in for a Vault economy plug-in: wallets kept in <server dir>/wallets.yml, keyed by player UUID.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;

public final class StandInEconomy implements Economy {
    private final Path file;
    private final YamlConfiguration wallets;

    public StandInEconomy(Path file) {
        this.file = file;
        this.wallets = YamlConfiguration.loadConfiguration(file.toFile());
    }

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return wallets.get(player.getUniqueId().toString()) instanceof Number number ? number.doubleValue() : 0.0;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        return store(player, BigDecimal.valueOf(balance).subtract(BigDecimal.valueOf(amount)).doubleValue(), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        return store(player, BigDecimal.valueOf(balance).add(BigDecimal.valueOf(amount)).doubleValue(), amount);
    }

    /** The console's {@code eco set}. */
    public EconomyResponse set(OfflinePlayer player, double balance) {
        return store(player, balance, balance);
    }

    private EconomyResponse store(OfflinePlayer player, double balance, double amount) {
        wallets.set(player.getUniqueId().toString(), balance);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, wallets.saveToString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, null);
    }
}
