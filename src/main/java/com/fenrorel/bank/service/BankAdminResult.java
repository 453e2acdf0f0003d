/*
 * Carries the status, the balances before and after, and a detail message for one admin balance
 * change.
 */
package com.fenrorel.bank.service;

import java.math.BigDecimal;

/** Outcome of one privileged balance change. */
public record BankAdminResult(BankAdminStatus status,
                              BigDecimal balanceBefore,
                              BigDecimal balanceAfter,
                              String detail) {

    /**
     * A null detail becomes empty text.
     */
    public BankAdminResult {
        detail = detail == null ? "" : detail;
    }

    public boolean successful() {
        return status == BankAdminStatus.SUCCESS;
    }
}
