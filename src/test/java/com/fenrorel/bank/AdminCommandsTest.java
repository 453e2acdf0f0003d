/*
 * Drives the /bankadmin command from the console and from a player's chat. It checks staff views
 * of another player's bank, balance edits and their history records, the recovery queue for
 * transfers a crash left unresolved, and the status summary. Each test builds a fresh StandInRun
 * on a temporary directory, and the shared stop method closes it afterwards.
 */
package com.fenrorel.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {
    @TempDir
    Path directory;
    private StandInRun server;

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void balanceAndHistoryOfAnotherPlayer() {
        // A wallet of 100 less a deposit of 20 leaves 80 in the wallet and 20 in the bank, which
        // the history line shows as $0.00 → $20.00.
        server = new StandInRun(directory);
        server.run("join Steve", "eco set Steve 100", "Steve: /bank deposit 20");
        assertEquals("[CONSOLE] Steve bank: $20.00\n[CONSOLE] Steve wallet: $80.00\n",
                server.run("/bankadmin balance Steve"));
        assertEquals("[CONSOLE] Steve bank history — page 1/1\n"
                        + "[CONSOLE] DEPOSIT $20.00 | $0.00 → $20.00 | actor: PLAYER\n",
                server.run("/bankadmin history Steve"));
        assertTrue(server.run("/bankadmin balance Nobody").contains("No known player matches Nobody."));
    }

    @Test
    void setAddAndRemoveEditTheBankForStaffOnly() {
        server = new StandInRun(directory);
        // The first player joins and quits so the name is known while offline; the second player
        // stays online without operator rights.
        server.run("join Steve", "quit Steve", "join Alex");
        assertTrue(server.run("/bankadmin set Steve 50").contains("Steve bank: $0.00 → $50.00"));
        // 5.5 is scaled to two places, giving 50.00 + 5.50 = 55.50.
        assertTrue(server.run("/bankadmin add Steve 5.5").contains("Steve bank: $50.00 → $55.50"));
        // 55.51 is one cent above the balance, so nothing is removed and 55.50 remains for the
        // next step.
        assertTrue(server.run("/bankadmin remove Steve 55.51").contains("That account does not contain enough bank funds."));
        assertTrue(server.run("/bankadmin remove Steve 5.50").contains("Steve bank: $55.50 → $50.00"));
        assertTrue(server.run("/bankadmin set Steve -1").contains("Enter a valid non-negative amount."));
        assertTrue(server.run("/bankadmin add Steve lots").contains("Enter a valid currency amount."));
        assertTrue(server.run("/bankadmin add Nobody 1").contains("No known player matches Nobody."));
        assertTrue(server.run("Alex: /bankadmin add Alex 1000")
                .contains("You do not have permission to use that bank admin feature."));
        // Once the second player is an operator the same kind of edit succeeds, and it is recorded
        // with that player's name as the staff actor.
        server.run("op Alex");
        assertTrue(server.run("Alex: /bankadmin add Steve 1").contains("Steve bank: $50.00 → $51.00"));
        String data = server.file("bank-data.yml");
        assertTrue(data.contains("type: ADMIN_SET") && data.contains("type: ADMIN_ADD") && data.contains("type: ADMIN_REMOVE"));
        assertTrue(data.contains("actor: STAFF:CONSOLE") && data.contains("actor: STAFF:Alex"));
    }

    @Test
    void recoveryQueueIsListedInspectedAndReviewed() {
        // Each player has a journaled deposit of 10 from a wallet of 100. The first wallet is
        // still at 100, so no money moved. The second is at 90, so its wallet side happened but
        // the bank was never credited.
        StandInRun.seedCrash(directory, "RECOVERY_REQUIRED", "Steve", "100.0", "Alex", "90.0");
        server = new StandInRun(directory);
        server.run("join Steve");
        // While a record is pending, both player transfers and staff edits on that account are
        // refused.
        assertTrue(server.run("Steve: /bank deposit 1").contains("temporarily locked while a transfer is reviewed"));
        assertTrue(server.run("/bankadmin set Steve 1").contains("That account has an unresolved transfer."));
        assertEquals("[CONSOLE] Bank recovery queue:\n"
                        + "[CONSOLE] #1 Steve DEPOSIT $10.00 — RECOVERY_REQUIRED\n"
                        + "[CONSOLE] #2 Alex DEPOSIT $10.00 — RECOVERY_REQUIRED\n",
                server.run("/bankadmin recovery list"));
        String inspected = server.run("/bankadmin recovery inspect 2");
        assertTrue(inspected.contains("Recovery #2 — Alex"));
        assertTrue(inspected.contains("Bank: $0.00 | expected before/after: $0.00 / $10.00"));
        assertTrue(inspected.contains("Wallet: $90.00 | expected before/after: $100.00 / $90.00"));
        assertTrue(inspected.contains("Transaction record present: false"));
        assertTrue(server.run("/bankadmin recovery inspect 3").contains("Use the recovery number shown by"));
        // Reviewing #1 abandons the first player's record because wallet and bank still match
        // their before values. The queue then renumbers, so the second review of #1 applies to the
        // other player, whose wallet shows the expected 90 and whose bank is therefore credited
        // with 10.
        assertTrue(server.run("/bankadmin recovery review 1").contains("ABANDONED: No wallet or bank mutation is present"));
        assertTrue(server.run("/bankadmin recovery review 1").contains("COMPLETED: Wallet movement was proven"));
        assertTrue(server.run("/bankadmin recovery list").contains("No bank transfers require recovery review."));
        assertTrue(server.run("/bankadmin balance Alex").contains("Alex bank: $10.00"));
        assertTrue(server.run("Steve: /bank deposit 1").contains("Deposited $1.00."));
        assertTrue(server.run("/bankadmin recovery").contains("Usage: /bankadmin recovery <list|inspect|review> [number]"));
    }

    @Test
    void statusCountsAccountsRecoveryAndQuarantine() {
        StandInRun.seedCrash(directory, "RECOVERY_REQUIRED", "Steve", "100.0");
        // Appends an accounts section with one entry keyed by a player id and one whose key is not
        // an id. The status expects the first to count as a known account and the second as a
        // quarantined record.
        StandInRun.write(directory.resolve("plugins/DratariaBank/bank-data.yml"), StandInRun.read(
                directory.resolve("plugins/DratariaBank/bank-data.yml"))
                + "accounts:\n  " + StandInRun.uuid("Alex") + ":\n    name: Alex\n    balance: '3.00'\n"
                + "  not-a-player:\n    balance: '1.00'\n");
        server = new StandInRun(directory);
        assertEquals("[CONSOLE] DratariaBank status\n[CONSOLE] Economy: StandInEconomy\n"
                        + "[CONSOLE] Known bank accounts: 1\n[CONSOLE] Pending recovery records: 1\n"
                        + "[CONSOLE] Quarantined storage records: 1\n[CONSOLE] PlaceholderAPI: enabled\n",
                server.run("/bankadmin status"));
        server.run("disable PlaceholderAPI");
        assertTrue(server.run("/bankadmin status").contains("PlaceholderAPI: not installed"));
    }
}
