package com.fenrorel.bank.economy;

import java.math.BigDecimal;
import java.util.UUID;

/** The player's wallet, kept by the server's economy. */
public interface WalletGateway {

    BigDecimal balance(UUID playerId);

    WalletMutationResult withdraw(UUID playerId, BigDecimal amount);

    WalletMutationResult deposit(UUID playerId, BigDecimal amount);

    String providerName();
}
