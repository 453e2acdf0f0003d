/*
 * Names the two directions a journaled transfer can move money.
 */
package com.fenrorel.bank.transfer;

public enum TransferDirection {
    DEPOSIT,
    WITHDRAW
}
