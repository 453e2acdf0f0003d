package com.fenrorel.bank.service;

/** Privileged operation result contract. */
public enum BankAdminStatus {
    /**
     * Only SUCCESS makes BankAdminResult.successful() true.
     */
    SUCCESS,
    INVALID_AMOUNT,
    INSUFFICIENT_BANK,
    RECOVERY_REQUIRED,
    STORAGE_ERROR
}
