/*
 * Holds the configured transaction minimum and maximum and the bank balance cap, checked once when
 * built. A zero maximum or cap means that limit is off. The two check methods return an empty
 * string when an amount is allowed and a player-facing message otherwise.
 */
package com.fenrorel.bank.config;

import java.math.BigDecimal;
import java.util.Objects;

public record BankLimits(
        BigDecimal minimumTransaction,
        BigDecimal maximumTransaction,
        BigDecimal maximumBankBalance
) {
    /**
     * Negative values are rejected. Maximum below minimum is only checked when the maximum is
     * positive, so min 10 with max 5 throws, while min 10 with max 0 is accepted as no upper
     * limit.
     */
    public BankLimits {
        Objects.requireNonNull(minimumTransaction, "minimumTransaction");
        Objects.requireNonNull(maximumTransaction, "maximumTransaction");
        Objects.requireNonNull(maximumBankBalance, "maximumBankBalance");
        if (minimumTransaction.signum() < 0
                || maximumTransaction.signum() < 0
                || maximumBankBalance.signum() < 0) {
            throw new IllegalArgumentException("Bank limits cannot be negative");
        }
        if (maximumTransaction.signum() > 0
                && maximumTransaction.compareTo(minimumTransaction) < 0) {
            throw new IllegalArgumentException("Maximum transaction cannot be below the minimum");
        }
    }

    public static BankLimits defaults() {
        return new BankLimits(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * Both bounds are inclusive. With min 1 and max 100, 0.5 is below the minimum, 150 exceeds the
     * maximum, and both 1 and 100 return "".
     */
    public String transferViolation(final BigDecimal amount) {
        Objects.requireNonNull(amount, "amount");
        if (amount.compareTo(minimumTransaction) < 0) {
            return "Amount is below the configured minimum transaction.";
        }
        if (maximumTransaction.signum() > 0 && amount.compareTo(maximumTransaction) > 0) {
            return "Amount exceeds the configured maximum transaction.";
        }
        return "";
    }

    public String bankBalanceViolation(final BigDecimal bankBalance) {
        Objects.requireNonNull(bankBalance, "bankBalance");
        // The cap is inclusive: a resulting balance equal to the maximum passes, and only a larger
        // one is reported.
        if (maximumBankBalance.signum() > 0 && bankBalance.compareTo(maximumBankBalance) > 0) {
            return "Resulting bank balance exceeds the configured maximum.";
        }
        return "";
    }
}
