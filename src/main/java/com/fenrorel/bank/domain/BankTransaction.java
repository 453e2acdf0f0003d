/*
 * Holds one completed balance change with its amounts before and after. The constructor rejects
 * null identifiers, type and amounts. It turns a null name, actor or note into an empty string, so
 * code reading a transaction never gets null text.
 */
package com.fenrorel.bank.domain;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/** One finalized change of a bank balance, kept in the player's history. */
public record BankTransaction(UUID transactionId,
                              UUID playerId,
                              String playerName,
                              BankTransactionType type,
                              BigDecimal amount,
                              BigDecimal balanceBefore,
                              BigDecimal balanceAfter,
                              String actor,
                              String note,
                              long createdAt) {

    public BankTransaction {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(balanceBefore, "balanceBefore");
        Objects.requireNonNull(balanceAfter, "balanceAfter");
        // The text fields are optional: null becomes "", so callers can print or compare them
        // without null checks.
        playerName = playerName == null ? "" : playerName;
        actor = actor == null ? "" : actor;
        note = note == null ? "" : note;
    }
}
