/*
 * Checks and rescales money values to a fixed number of decimal places. Text goes through parse,
 * then through normalizeBalance, which allows zero, or normalizeAmount, which needs a positive
 * value. Both rely on toScale for the null, range and precision checks, and every refusal is an
 * IllegalArgumentException.
 */
package com.fenrorel.bank.domain;

import java.math.BigDecimal;

/** Brings every money value to the configured number of decimal places, refusing what does not fit. */
public record MoneyRules(int decimalPlaces) {

    public MoneyRules {
        if (decimalPlaces < 0) {
            throw new IllegalArgumentException("Decimal places cannot be negative");
        }
    }

    public int scale() {
        return decimalPlaces;
    }

    /** A balance: zero or more. */
    public BigDecimal normalizeBalance(BigDecimal value) {
        BigDecimal scaled = toScale(value);
        if (scaled.signum() < 0) {
            throw new IllegalArgumentException("A balance cannot be negative");
        }
        return scaled;
    }

    /** A transfer amount: more than zero. */
    public BigDecimal normalizeAmount(BigDecimal value) {
        BigDecimal scaled = toScale(value);
        if (scaled.signum() <= 0) {
            throw new IllegalArgumentException("An amount must be greater than zero");
        }
        return scaled;
    }

    public BigDecimal parseBalance(String text) {
        return normalizeBalance(parse(text));
    }

    public BigDecimal parseAmount(String text) {
        return normalizeAmount(parse(text));
    }

    private BigDecimal toScale(BigDecimal value) {
        if (value == null) {
            throw new IllegalArgumentException("A money value is missing");
        }
        // Values too large for a double, such as 1e400, turn infinite here and are refused as out
        // of range.
        if (Double.isInfinite(value.doubleValue())) {
            throw new IllegalArgumentException("A money value is out of range");
        }
        // Trailing zeros are stripped first so only significant digits count. With 2 places
        // "1.001" has scale 3 and is refused, "3.000" passes even with 0 places, and "1E+3" strips
        // to scale -3 and passes.
        if (value.stripTrailingZeros().scale() > decimalPlaces) {
            throw new IllegalArgumentException("Amounts allow at most " + decimalPlaces + " decimal place(s)");
        }
        // The check above ensures no nonzero digit is dropped, so setScale needs no rounding mode
        // and cannot throw ArithmeticException; 1E+3 becomes 1000.00.
        return value.setScale(decimalPlaces);
    }

    private static BigDecimal parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("A money value is missing");
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a money value: " + text);
        }
    }
}
