package com.fenrorel.bank.service;

/** Command-facing outcomes of a bank transfer. */
public enum BankTransferStatus {
    /**
     * Only SUCCESS makes BankTransferResult.successful() true.
     */
    SUCCESS,
    INVALID_AMOUNT,
    INSUFFICIENT_WALLET,
    INSUFFICIENT_BANK,
    ECONOMY_REJECTED,
    RECOVERY_REQUIRED,
    STORAGE_ERROR
}
