/*
 * Shortens a money amount to at most one decimal place with a thousand-step suffix, keeping the
 * sign, so -1500 becomes -1.5K.
 */
package com.fenrorel.bank.placeholder;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formats money amounts as compact PlaceholderAPI values with K/M/B/T/Q suffixes. */
public final class CompactMoney {

    private CompactMoney() {}

    public static String format(BigDecimal value) {
        BigDecimal magnitude = value.abs();
        String[] suffixes = {"", "K", "M", "B", "T", "Q"};
        int power = 0;
        while (magnitude.compareTo(BigDecimal.valueOf(1_000L)) >= 0 && power < suffixes.length - 1) {
            magnitude = magnitude.divide(BigDecimal.valueOf(1_000L));
            power++;
        }
        // Rounding can reach 1000: 999,950 gives 999.95, which rounds to 1000.0 at power 1, and
        // the next step rescales it to 1.0 at power 2, printed as 1M.
        BigDecimal amount = value.divide(BigDecimal.valueOf(1_000L).pow(power), 1, RoundingMode.HALF_UP);
        if (amount.abs().compareTo(BigDecimal.valueOf(1_000L)) >= 0 && power < suffixes.length - 1) {
            amount = amount.divide(BigDecimal.valueOf(1_000L), 1, RoundingMode.HALF_UP);
            power++;
        }
        // Past the largest suffix, for example 10^18, the amount stays at 1000 or more, so the
        // engineering form is returned instead.
        if (amount.abs().compareTo(BigDecimal.valueOf(1_000L)) >= 0) return value.toEngineeringString();
        return amount.stripTrailingZeros().toPlainString() + suffixes[power];
    }
}
