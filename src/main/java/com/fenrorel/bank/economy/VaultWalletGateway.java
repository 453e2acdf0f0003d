/*
 * Adapts a Vault economy to the WalletGateway interface, turning each UUID into an offline player
 * through the server. Amounts go to Vault as doubles, and balances come back as BigDecimal rounded
 * half-up to the scale given by MoneyRules. Withdraw and deposit return Vault's success flag and
 * error text along with a balance read after the call, so callers see the wallet as it now stands
 * rather than a computed sum.
 */
package com.fenrorel.bank.economy;

import com.fenrorel.bank.domain.MoneyRules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;

/** The wallet through Vault: every change is followed by a fresh read of the wallet. */
public final class VaultWalletGateway implements WalletGateway {

    private final Server server;
    private final Economy economy;
    private final MoneyRules moneyRules;

    public VaultWalletGateway(Server server, Economy economy, MoneyRules moneyRules) {
        this.server = Objects.requireNonNull(server, "server");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.moneyRules = Objects.requireNonNull(moneyRules, "moneyRules");
    }

    @Override
    public BigDecimal balance(UUID playerId) {
        return toMoney(economy.getBalance(player(playerId)));
    }

    @Override
    public WalletMutationResult withdraw(UUID playerId, BigDecimal amount) {
        OfflinePlayer player = player(playerId);
        return readBack(player, economy.withdrawPlayer(player, amount.doubleValue()));
    }

    @Override
    public WalletMutationResult deposit(UUID playerId, BigDecimal amount) {
        OfflinePlayer player = player(playerId);
        return readBack(player, economy.depositPlayer(player, amount.doubleValue()));
    }

    @Override
    public String providerName() {
        return economy.getName();
    }

    private WalletMutationResult readBack(OfflinePlayer player, EconomyResponse response) {
        // The balance is read again even when Vault reports failure, so a failed change still
        // returns the current wallet alongside its error message.
        return new WalletMutationResult(response.transactionSuccess(),
                toMoney(economy.getBalance(player)), response.errorMessage);
    }

    private OfflinePlayer player(UUID playerId) {
        return server.getOfflinePlayer(Objects.requireNonNull(playerId, "playerId"));
    }

    private BigDecimal toMoney(double value) {
        // BigDecimal.valueOf goes through the double's decimal text, so with scale 2, 10.005
        // becomes 10.01 and 3.0 becomes 3.00.
        return BigDecimal.valueOf(value).setScale(moneyRules.scale(), RoundingMode.HALF_UP);
    }
}
