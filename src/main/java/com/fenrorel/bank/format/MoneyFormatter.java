/*
 * Formats an amount as sign, symbol, optional space, then the absolute value with a fixed number
 * of decimals and optional comma grouping.
 */
package com.fenrorel.bank.format;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;

/** Shows money as the server writes it, such as {@code $1,234.50}. */
public record MoneyFormatter(String currencySymbol, boolean grouping, boolean spaceAfterSymbol, int scale) {

    public MoneyFormatter {
        currencySymbol = currencySymbol == null ? "" : currencySymbol;
        if (scale < 0) {
            throw new IllegalArgumentException("scale cannot be negative");
        }
    }

    public static MoneyFormatter standard() {
        return new MoneyFormatter("$", true, false, 2);
    }

    public String format(BigDecimal amount) {
        Objects.requireNonNull(amount, "amount");
        // With the standard settings, -1234.5 gives -$1,234.50. Locale.ROOT keeps the comma and
        // dot the same on every server locale.
        String digits = String.format(Locale.ROOT, (grouping ? "%,." : "%.") + scale + "f", amount.abs());
        return (amount.signum() < 0 ? "-" : "") + currencySymbol + (spaceAfterSymbol ? " " : "") + digits;
    }
}
