package com.fenrorel.bank.domain;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/** One player's bank balance, with the name the player last used. */
public record BankAccount(UUID playerId, String lastKnownName, BigDecimal balance, long updatedAt) {

    public BankAccount {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(balance, "balance");
        lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }
}
