/*
 * Exercises the player /bank subcommands balance, deposit, withdraw and history, plus tab
 * completion for players and the console. Before each test a fresh server starts with one player
 * whose wallet holds 100. Each assertion reads only the output of its own console lines, so later
 * steps build on the balances that earlier ones left.
 */
package com.fenrorel.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCommandsTest {
    @TempDir
    Path directory;
    private StandInRun server;

    @BeforeEach
    void start() {
        server = new StandInRun(directory);
        server.run("join Steve", "eco set Steve 100");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void balanceShowsWalletBankAndTotal() {
        // 12.5 is stored at two places and shown as $12.50, with a total of 100 + 12.50 = 112.50.
        server.run("/bankadmin set Steve 12.5");
        assertEquals("[Steve] Valemark Bank\n[Steve] Wallet: $100.00\n[Steve] Bank: $12.50\n[Steve] Total: $112.50\n",
                server.run("Steve: /bank balance"));
    }

    @Test
    void depositMovesWalletMoneyIntoTheBankWithinTheRules() {
        assertEquals("[Steve] Deposited $25.00.\n[Steve] Wallet: $75.00\n[Steve] Bank: $25.00\n",
                server.run("Steve: /bank deposit 25"));
        assertTrue(server.file("bank-data.yml").contains("type: DEPOSIT"));
        assertTrue(server.file("bank-data.yml").contains("balance: '25.00'"));
        // 1.001 has three decimals and is refused; the test expects this reply for it.
        assertTrue(server.run("Steve: /bank deposit 1.001").contains("Enter an amount greater than zero."));
        assertTrue(server.run("Steve: /bank deposit abc").contains("Enter a valid amount or use all."));
        // After depositing 25 the wallet holds 75, so 75.01 is one cent too much.
        assertTrue(server.run("Steve: /bank deposit 75.01").contains("You do not have enough money in your wallet."));
        assertTrue(server.run("Steve: /bank deposit").contains("Usage: /bank deposit <amount|all>"));
        // all deposits the whole remaining 75, after which a second all finds an empty wallet.
        assertTrue(server.run("Steve: /bank deposit all").contains("Deposited $75.00."));
        assertTrue(server.run("Steve: /bank deposit all").contains("You have no wallet funds to deposit."));
    }

    @Test
    void withdrawMovesBankMoneyIntoTheWallet() {
        // Leaves 40 in the wallet and 60 in the bank. Withdrawing 10 then gives 50 and 50, and all
        // moves the last 50 back for a wallet of 100.
        server.run("Steve: /bank deposit 60");
        assertTrue(server.run("Steve: /bank withdraw 60.01").contains("You do not have enough money in your bank."));
        assertEquals("[Steve] Withdrew $10.00.\n[Steve] Wallet: $50.00\n[Steve] Bank: $50.00\n",
                server.run("Steve: /bank withdraw 10"));
        assertTrue(server.run("Steve: /bank withdraw all").contains("Wallet: $100.00"));
        assertTrue(server.run("Steve: /bank withdraw all").contains("You have no bank funds to withdraw."));
        assertTrue(server.file("bank-data.yml").contains("type: WITHDRAW"));
        // After depositing 5 the wallet is set to -5. The test expects the economy to refuse the
        // wallet side of the next withdrawal and the command to report that refusal.
        server.run("Steve: /bank deposit 5", "eco set Steve -5");
        assertTrue(server.run("Steve: /bank withdraw 5").contains("The economy provider rejected that transfer."));
    }

    @Test
    void historyShowsEightTransactionsAPageNewestFirst() {
        assertTrue(server.run("Steve: /bank history").contains("You do not have any bank transactions yet."));
        // Nine deposits of 1 to 9 total 45. With eight entries a page, page 1 holds 9 down to 2,
        // and page 2 holds only the first deposit with its balance of 1.
        for (int amount = 1; amount <= 9; amount++) {
            server.run("Steve: /bank deposit " + amount);
        }
        String first = server.run("Steve: /bank history");
        assertTrue(first.startsWith("[Steve] Bank history — page 1/2\n[Steve] DEPOSIT +$9.00 → $45.00\n"));
        assertEquals(8, first.split("DEPOSIT").length - 1);
        assertEquals("[Steve] Bank history — page 2/2\n[Steve] DEPOSIT +$1.00 → $1.00\n",
                server.run("Steve: /bank history 2"));
        assertTrue(server.run("Steve: /bank history 3").contains("There are no transactions on that page."));
        // A page far past the end gets the same empty-page reply as page 3, while 0 is refused as
        // not positive.
        assertTrue(server.run("Steve: /bank history 999999999").contains("There are no transactions on that page."));
        assertTrue(server.run("Steve: /bank history 0").contains("History page must be a positive number."));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        assertTrue(server.run("tab Steve /bank ").contains("completions: balance, deposit, withdraw, history"));
        assertTrue(server.run("tab Steve /bank w").contains("completions: withdraw"));
        assertTrue(server.run("tab Steve /bank deposit ").contains("completions: all"));
        // A player without admin rights is offered no /bankadmin subcommands, and the console is
        // offered none of the player /bank ones.
        assertTrue(server.run("tab Steve /bankadmin ").contains("completions: (none)"));
        assertTrue(server.run("tab console /bankadmin ")
                .contains("completions: balance, history, set, add, remove, recovery, status"));
        // The lowercase prefix st completes to the known player name. After one transaction, the
        // history page argument offers only page 1.
        assertTrue(server.run("tab console /bankadmin set st").contains("completions: Steve"));
        assertTrue(server.run("tab console /bankadmin recovery ").contains("completions: list, inspect, review"));
        server.run("Steve: /bank deposit 1");
        assertTrue(server.run("tab console /bankadmin history Steve ").contains("completions: 1"));
        assertFalse(server.run("tab console /bank ").contains("balance"));
    }
}
