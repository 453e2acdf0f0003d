/*
 * Unit tests for MoneyRules parsing and scaling, MoneyFormatter output, CompactMoney suffixes and
 * the BankLimits checks, all run without a server.
 */
package com.fenrorel.bank.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrorel.bank.config.BankLimits;
import com.fenrorel.bank.format.MoneyFormatter;
import com.fenrorel.bank.placeholder.CompactMoney;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class MoneyRulesAndFormattingTest {
    /**
     * Two decimal places, so expected values must be written at scale 2, since BigDecimal equals
     * also compares scale.
     */
    private final MoneyRules rules = new MoneyRules(2);

    @Test
    void valuesComeBackAtTheConfiguredScale() {
        assertEquals(new BigDecimal("12.50"), rules.parseAmount(" 12.5 "));
        assertEquals(new BigDecimal("0.00"), rules.parseBalance("0"));
        // 1E+3 has a negative scale and is brought up to 1000.00. With zero places, 3.000 is
        // accepted because its trailing zeros carry no value.
        assertEquals(new BigDecimal("1000.00"), rules.normalizeAmount(new BigDecimal("1E+3")));
        assertEquals(new BigDecimal("3"), new MoneyRules(0).parseAmount("3.000"));
    }

    @Test
    void missingMalformedOutOfRangeAndTooPreciseValuesAreRefused() {
        // 1e400 parses as a BigDecimal but overflows a double, so it is refused as out of range;
        // -0.01 fails as a negative balance.
        for (String text : new String[] {null, " ", "ten", "1.001", "-0.01", "1e400"}) {
            assertThrows(IllegalArgumentException.class, () -> rules.parseBalance(text), String.valueOf(text));
        }
        // Zero is a valid balance but not a valid amount.
        assertThrows(IllegalArgumentException.class, () -> rules.parseAmount("0"));
        assertThrows(IllegalArgumentException.class, () -> rules.normalizeAmount(null));
        assertThrows(IllegalArgumentException.class, () -> new MoneyRules(1).normalizeBalance(new BigDecimal("0.05")));
    }

    @Test
    void formatterWritesSymbolGroupingAndScale() {
        assertEquals("$1,234.50", MoneyFormatter.standard().format(new BigDecimal("1234.5")));
        // Going by these outputs, the arguments set the symbol, grouping, a space after the symbol
        // and the decimal places.
        assertEquals("€ 1234567.00", new MoneyFormatter("€", false, true, 2).format(new BigDecimal("1234567")));
        // At zero places 2.5 becomes 3, so the rounding is half-up rather than half-even.
        assertEquals("$3", new MoneyFormatter("$", true, false, 0).format(new BigDecimal("2.5")));
    }

    @Test
    void compactMoneyPicksTheSuffixAndCarriesRounding() {
        assertEquals("999", CompactMoney.format(new BigDecimal("999.00")));
        assertEquals("1.2K", CompactMoney.format(new BigDecimal("1234.56")));
        // 999950 is 999.95K, which rounds to 1000.0K and is carried to 1M; whole results drop the
        // .0.
        assertEquals("1M", CompactMoney.format(new BigDecimal("999950")));
        assertEquals("2.5B", CompactMoney.format(new BigDecimal("2500000000")));
    }

    @Test
    void limitsBindTransfersAndBalancesWhereSet() {
        BankLimits limits = new BankLimits(new BigDecimal("1"), new BigDecimal("50"), new BigDecimal("80"));
        assertEquals("Amount is below the configured minimum transaction.", limits.transferViolation(new BigDecimal("0.99")));
        assertEquals("Amount exceeds the configured maximum transaction.", limits.transferViolation(new BigDecimal("50.01")));
        // An empty string means no violation. Both bounds are inclusive: 50 passes, while 50.01
        // and 80.01 do not.
        assertEquals("", limits.transferViolation(new BigDecimal("50")));
        assertEquals("Resulting bank balance exceeds the configured maximum.", limits.bankBalanceViolation(new BigDecimal("80.01")));
        // The default limits leave even a million unrestricted.
        assertEquals("", BankLimits.defaults().transferViolation(new BigDecimal("1000000")));
        assertEquals("", BankLimits.defaults().bankBalanceViolation(new BigDecimal("1000000")));
        // A minimum above the maximum, or a negative minimum, is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new BankLimits(BigDecimal.TEN, BigDecimal.ONE, BigDecimal.ZERO));
        assertThrows(IllegalArgumentException.class, () -> new BankLimits(BigDecimal.ONE.negate(), BigDecimal.ZERO, BigDecimal.ZERO));
    }
}
