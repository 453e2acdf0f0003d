/*
 * Reports one wallet-bank transfer: its status, transaction id, amount, both resulting balances
 * and detail text.
 */
package com.fenrorel.bank.service;

import java.math.BigDecimal;
import java.util.UUID;

/** Outcome of a transfer between wallet and bank, with the resulting balances. */
public record BankTransferResult(BankTransferStatus status,
                                 UUID transactionId,
                                 BigDecimal amount,
                                 BigDecimal bankBalance,
                                 BigDecimal walletBalance,
                                 String detail) {

    /**
     * Detail is never null; the other components are stored unchecked and may be null.
     */
    public BankTransferResult {
        detail = detail == null ? "" : detail;
    }

    public boolean successful() { return status == BankTransferStatus.SUCCESS; }
}
