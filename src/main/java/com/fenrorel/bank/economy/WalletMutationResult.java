package com.fenrorel.bank.economy;

import java.math.BigDecimal;

/** What the economy answered to a wallet change, and the wallet balance read back after it. */
public record WalletMutationResult(boolean success, BigDecimal observedBalance, String error) {

    public WalletMutationResult {
        error = error == null ? "" : error;
    }
}
