/*
 * Checks the /bank menu and the chat prompt its buttons open: which slots show which balances, how
 * a typed amount, cancel, all or a timeout ends the prompt, and that only one prompt can be open
 * at a time.
 */
package com.fenrorel.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankMenuTest {
    @TempDir
    Path directory;
    private StandInRun server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Each test starts with one player online whose wallet holds 100 and whose bank is empty.
     */
    private void start() {
        server = new StandInRun(directory);
        server.run("join Steve", "eco set Steve 100");
    }

    @Test
    void menuShowsBalancesAndTheDepositButtonAsksForTheAmount() {
        start();
        assertEquals("[Steve] [menu] Drataria Bank\n[Steve] [slot 11] Wallet | $100.00\n"
                        + "[Steve] [slot 13] Bank | $0.00\n[Steve] [slot 15] Total | $100.00\n"
                        + "[Steve] [slot 21] Deposit | Move wallet money into the bank\n"
                        + "[Steve] [slot 23] Withdraw | Move bank money into the wallet\n",
                server.run("Steve: /bank"));
        // The balance slots are display-only, so clicking one prints nothing.
        assertEquals("", server.run("click Steve 11"));
        assertEquals("[Steve] Northwind Bank » Type the amount to deposit, all, or cancel.\n",
                server.run("click Steve 21"));
        // Invalid text keeps the prompt open. A valid amount ends it, so later chat lines reach
        // public chat again and the menu is no longer open.
        assertEquals("[Steve] Northwind Bank » Enter a valid amount, all, or cancel.\n", server.run("Steve: abc"));
        assertTrue(server.run("Steve: 40").startsWith("[Steve] Deposited $40.00."));
        assertTrue(server.run("Steve: hello").contains("[chat] <Steve> hello"));
        assertTrue(server.run("click Steve 21").contains("Steve has no open menu."));
    }

    @Test
    void withdrawPromptEndsOnCancelOrTimeoutAndOnlyOneIsOpen() {
        start();
        server.run("Steve: /bank deposit 50", "Steve: /bank");
        assertTrue(server.run("click Steve 23").contains("Type the amount to withdraw, all, or cancel."));
        server.run("Steve: /bank");
        assertTrue(server.run("click Steve 21").contains("You already have a bank amount prompt open."));
        assertTrue(server.run("Steve: cancel").contains("Bank amount entry cancelled."));
        server.run("Steve: /bank", "click Steve 23");
        // 598 plus 2 ticks gives a 600-tick limit: the prompt survives the first call and is
        // cancelled by the second, after which a typed number goes to chat.
        assertFalse(server.run("tick 598").contains("cancelled"));
        assertTrue(server.run("tick 2").contains("Bank amount entry cancelled."));
        assertTrue(server.run("Steve: 10").contains("[chat] <Steve> 10"));
        server.run("Steve: /bank", "click Steve 23");
        assertTrue(server.run("Steve: all").contains("Withdrew $50.00."));
    }

    @Test
    void withTheMenuOffBankShowsTheBalances() {
        // With gui.enabled off, /bank prints the balances as text instead of opening the menu.
        StandInRun.write(directory.resolve("plugins/DratariaBank/config.yml"), "gui:\n  enabled: false\n");
        start();
        assertTrue(server.run("Steve: /bank").contains("[Steve] Total: $100.00"));
    }
}
