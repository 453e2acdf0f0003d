/*
 * Lists the stages a journaled transfer can be recorded in.
 */
package com.fenrorel.bank.transfer;

public enum TransferState {
    PREPARED,
    WALLET_APPLIED,
    BANK_APPLIED,
    COMMITTED,
    RECOVERY_REQUIRED
}
