/*
 * Holds one journaled transfer between a player's bank and wallet as an immutable entry with its
 * amount, before and after balances, state and timestamps. The compact constructor normalizes or
 * validates every field, and withState builds the next entry through that same constructor.
 */
package com.fenrorel.bank.transfer;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

public record TransferJournalEntry(
        UUID transactionId,
        UUID playerId,
        String playerName,
        TransferDirection direction,
        BigDecimal amount,
        BigDecimal bankBefore,
        BigDecimal bankAfter,
        BigDecimal walletBefore,
        BigDecimal walletAfterExpected,
        TransferState state,
        String detail,
        long createdAt,
        long updatedAt
) {
    public TransferJournalEntry {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(playerId, "playerId");
        // A null name becomes an empty string rather than failing, as detail does below.
        playerName = playerName == null ? "" : playerName;
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(bankBefore, "bankBefore");
        Objects.requireNonNull(bankAfter, "bankAfter");
        Objects.requireNonNull(walletBefore, "walletBefore");
        Objects.requireNonNull(walletAfterExpected, "walletAfterExpected");
        Objects.requireNonNull(state, "state");
        detail = detail == null ? "" : detail;

        // Amount must be strictly positive, so zero is rejected, while any balance may be zero but
        // never negative.
        if (amount.signum() <= 0 || bankBefore.signum() < 0 || bankAfter.signum() < 0
                || walletBefore.signum() < 0 || walletAfterExpected.signum() < 0) {
            throw new IllegalArgumentException("Transfer journal contains invalid money values");
        }
        // Equal timestamps pass, but createdAt 1000 with updatedAt 999 throws.
        if (createdAt < 0 || updatedAt < createdAt) {
            throw new IllegalArgumentException("Transfer journal timestamps are invalid");
        }
    }

    /**
     * Keeps createdAt and every money field; because the constructor runs again, a null nextState
     * or a timestamp below createdAt throws.
     */
    public TransferJournalEntry withState(TransferState nextState, String nextDetail, long timestamp) {
        return new TransferJournalEntry(transactionId, playerId, playerName, direction, amount,
                bankBefore, bankAfter, walletBefore, walletAfterExpected, nextState, nextDetail,
                createdAt, timestamp);
    }
}
