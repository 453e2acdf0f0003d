package com.fenrorel.bank.service;

import com.fenrorel.bank.transfer.TransferJournalEntry;

import java.math.BigDecimal;
import java.util.Objects;

/** A journal entry shown next to the current balances for manual recovery review. */
public record RecoveryInspection(TransferJournalEntry entry, BigDecimal currentBankBalance,
                                 BigDecimal currentWalletBalance, boolean transactionPresent,
                                 String walletReadError) {

    public RecoveryInspection {
        Objects.requireNonNull(entry, "entry");
        // Entry and bank balance are required. The wallet balance is not checked, and
        // walletReadError is never null.
        Objects.requireNonNull(currentBankBalance, "currentBankBalance");
        walletReadError = walletReadError == null ? "" : walletReadError;
    }
}
