/*
 * Covers the plugin's life on the server. It tests start-up with and without a Vault economy,
 * persistence across a restart on the same directory, and start-up recovery of interrupted
 * transfers. It also tests limits and messages read from the YAML files, and the PlaceholderAPI
 * placeholders. Each test opens StandInRun in try-with-resources so the server stops even when an
 * assertion fails.
 */
package com.fenrorel.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {
    @TempDir
    Path directory;

    @Test
    void startsWithAnEconomyAndStaysDisabledWithoutOne() {
        try (StandInRun server = new StandInRun(directory)) {
            assertTrue(server.printed().contains("[DratariaBank] Economy provider detected: StandInEconomy"));
            assertTrue(server.printed().contains("[DratariaBank] DratariaBank Free 1.0.0 enabled."));
            assertTrue(server.file("config.yml").contains("maximum-transaction"));
            assertTrue(server.file("messages.yml").contains("prompt-invalid"));
            // Disabling Vault removes the economy, so the re-enabled bank finds none and stays
            // disabled, and the server then refuses /bank itself.
            String restarted = server.run("disable Vault", "disable DratariaBank", "enable DratariaBank", "join Steve",
                    "Steve: /bank");
            assertTrue(restarted.contains("No Vault-compatible Economy service is registered."));
            assertTrue(restarted.contains("[Steve] Cannot execute command 'bank': the plug-in is disabled."));
            assertFalse(server.bankEnabled());
        }
    }

    @Test
    void aRestartKeepsWalletsAndBalances() {
        try (StandInRun server = new StandInRun(directory)) {
            server.run("join Steve", "eco set Steve 100", "Steve: /bank deposit 40");
        }
        // A second server on the same directory reloads the saved account, and the wallet of 60
        // left by the deposit of 40 also survives.
        try (StandInRun server = new StandInRun(directory)) {
            assertTrue(server.printed().contains("Loaded 1 bank account(s), 0 quarantined record(s)"));
            assertTrue(server.run("join Steve", "Steve: /bank balance").contains("Wallet: $60.00\n[Steve] Bank: $40.00"));
        }
    }

    @Test
    void theStartCompletesWhatACrashLeftAndFlagsWhatItCannotProve() {
        // Both deposits stopped before completion. The first wallet is at 90, the expected after
        // value, so start-up finishes that transfer and credits 10. The second is at 95, neither
        // 100 nor 90, so it is flagged and becomes #1 in the queue.
        StandInRun.seedCrash(directory, "PREPARED", "Steve", "90.0", "Alex", "95.0");
        try (StandInRun server = new StandInRun(directory)) {
            assertTrue(server.printed().contains("inspected 2 pending transfer journal(s)."));
            assertTrue(server.printed().contains("WARNING: 1 bank transfer(s) require staff recovery review."));
            assertTrue(server.run("/bankadmin balance Steve").contains("Steve bank: $10.00\n[CONSOLE] Steve wallet: $90.00"));
            assertTrue(server.file("bank-data.yml").contains("note: Recovered transfer journal"));
            assertTrue(server.run("/bankadmin recovery list").contains("#1 Alex DEPOSIT $10.00 — RECOVERY_REQUIRED"));
        }
    }

    @Test
    void configuredLimitsBindTransfers() {
        // Sets a minimum of 5 and a maximum of 50 per transfer, with at most 80 in the bank.
        StandInRun.write(directory.resolve("plugins/DratariaBank/config.yml"),
                "money:\n  minimum-transaction: 5\n  maximum-transaction: 50\n  maximum-bank-balance: 80\n");
        try (StandInRun server = new StandInRun(directory)) {
            server.run("join Steve", "eco set Steve 200");
            // 60 is above the maximum and 4.99 below the minimum. After 50 is deposited, 30.01
            // would leave 80.01 in the bank, while 30 reaches exactly 80 and is allowed. The test
            // expects the same reply for every refusal.
            assertTrue(server.run("Steve: /bank deposit 60").contains("Enter an amount greater than zero."));
            assertTrue(server.run("Steve: /bank deposit 4.99").contains("Enter an amount greater than zero."));
            assertTrue(server.run("Steve: /bank deposit 50").contains("Deposited $50.00."));
            assertTrue(server.run("Steve: /bank deposit 30.01").contains("Enter an amount greater than zero."));
            assertTrue(server.run("Steve: /bank deposit 30").contains("Bank: $80.00"));
        }
    }

    @Test
    void editedMessagesReplaceTheDefaultsAndBlankOnesFallBack() {
        // The prefix and the permission message are overridden, and player-only is blank, so its
        // default text appears behind the custom prefix. The tags are stripped from the printed
        // output.
        StandInRun.write(directory.resolve("plugins/DratariaBank/messages.yml"),
                "prefix: '<gray>[Bank]</gray> '\nno-admin-permission: '<red>Staff only.</red>'\nplayer-only: ''\n");
        try (StandInRun server = new StandInRun(directory)) {
            server.run("join Steve");
            assertEquals("[Steve] [Bank] Staff only.\n", server.run("Steve: /bankadmin status"));
            assertEquals("[CONSOLE] [Bank] This command can only be used by a player.\n", server.run("/bank"));
        }
    }

    @Test
    void placeholdersShowBalancesWhilePlaceholderApiIsEnabled() {
        try (StandInRun server = new StandInRun(directory)) {
            // The second player joins and quits so staff can set an offline bank of 1500 for the
            // compact placeholder.
            server.run("join Steve", "eco set Steve 100", "Steve: /bank deposit 25", "join Alex", "quit Alex",
                    "/bankadmin set Alex 1500", "tick 100");
            // 25.00 is the raw bank balance and $25.00 its formatted form. 75 is the compact
            // wallet after the deposit, and $100.00 the total of 75 + 25.
            assertEquals("[server] 25.00 $25.00 75 $100.00\n", server.run("papi Steve %dratariabank_balance% "
                    + "%dratariabank_balance_formatted% %dratariabank_wallet_compact% %dratariabank_total_formatted%"));
            // 1500 compacts to 1.5K, and the wallet placeholder for this offline player expands to
            // nothing.
            assertEquals("[server] 1.5K []\n", server.run("papi Alex %dratariabank_balance_compact% [%dratariabank_wallet%]"));
            server.run("disable PlaceholderAPI");
            // With PlaceholderAPI disabled the text stays unexpanded; re-enabling it brings the
            // expansion back.
            assertEquals("[server] %dratariabank_balance%\n", server.run("papi Steve %dratariabank_balance%"));
            server.run("enable PlaceholderAPI");
            assertEquals("[server] 25.00\n", server.run("papi Steve %dratariabank_balance%"));
        }
    }
}
