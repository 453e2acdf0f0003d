/*
 * The kinds of balance change that a BankTransaction can record.
 */
package com.fenrorel.bank.domain;

public enum BankTransactionType {
    DEPOSIT,
    WITHDRAW,
    ADMIN_SET,
    ADMIN_ADD,
    ADMIN_REMOVE,
    RECOVERY
}
