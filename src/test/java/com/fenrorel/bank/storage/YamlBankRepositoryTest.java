/*
 * Tests that YamlBankRepository sets malformed records aside without losing them, refuses an
 * unknown schema version or unparsable YAML, and backs up the previous file on each save. Each
 * test gets its own JUnit temporary directory, and the helper always points repositories at the
 * same data file there, so a second instance rereads what the first one wrote.
 */
package com.fenrorel.bank.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.MoneyRules;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlBankRepositoryTest {
    private static final UUID PLAYER = UUID.randomUUID();

    @TempDir
    Path directory;

    /**
     * The last argument is the backup limit; the third test shows that with 2, only two backup
     * files remain.
     */
    private YamlBankRepository repository(int backups) {
        return new YamlBankRepository(directory.resolve("bank-data.yml"), new MoneyRules(2), backups);
    }

    @Test
    void malformedRecordsAreQuarantinedAndKept() throws IOException {
        // One valid account is followed by other records, and the assertions below expect four
        // quarantined records while only the first account loads.
        Files.writeString(directory.resolve("bank-data.yml"), "schema-version: 2\naccounts:\n"
                + "  " + PLAYER + ":\n    name: Steve\n    balance: '7.25'\n"
                + "  not-a-uuid:\n    balance: '1.00'\n"
                + "  " + UUID.randomUUID() + ":\n    balance: '1.001'\n"
                + "transactions:\n  " + UUID.randomUUID() + ":\n    player: " + PLAYER + "\n    type: GIFT\n"
                + "    amount: '1.00'\n    balance-before: '0.00'\n    balance-after: '1.00'\n"
                + "journals:\n  " + UUID.randomUUID() + ": broken\n");
        YamlBankRepository repository = repository(2);
        repository.load();
        // List.copyOf turns the accounts collection into a List, since List.equals is false
        // against any other collection type.
        assertEquals(List.of(new BankAccount(PLAYER, "Steve", new BigDecimal("7.25"), 0L)), List.copyOf(repository.accounts()));
        assertEquals(4, repository.quarantinedRecords().size());
        // A quarantined record keeps its dotted source path and its raw content in key=value form.
        assertTrue(repository.quarantinedRecords().stream().anyMatch(record ->
                record.sourcePath().equals("accounts.not-a-uuid") && record.rawValue().contains("balance=1.00")));

        // A fresh instance must read back equal quarantined records after a flush, so they are
        // written to the file and not dropped.
        repository.flush();
        YamlBankRepository reloaded = repository(2);
        reloaded.load();
        assertEquals(repository.quarantinedRecords(), reloaded.quarantinedRecords());
    }

    @Test
    void anUnknownSchemaVersionOrMalformedYamlStopsTheLoad() throws IOException {
        Files.writeString(directory.resolve("bank-data.yml"), "schema-version: 3\n");
        // The error message names the unknown version; the second file is an unclosed flow
        // sequence, which cannot be parsed at all.
        assertTrue(assertThrows(BankStorageException.class, () -> repository(2).load()).getMessage()
                .contains("Unsupported bank data schema version: 3"));
        Files.writeString(directory.resolve("bank-data.yml"), "accounts: [unclosed\n");
        assertThrows(BankStorageException.class, () -> repository(2).load());
    }

    @Test
    void eachSaveBacksUpThePreviousFileKeepingTheNewestOnes() throws IOException {
        YamlBankRepository repository = repository(2);
        for (int cents = 1; cents <= 5; cents++) {
            // Balances run from 0.01 to 0.05 (cents 4 gives 0.04). The first save has no earlier
            // file to back up, so four backups are made and the limit trims them to two.
            repository.saveAccount(new BankAccount(PLAYER, "Steve", new BigDecimal(cents).movePointLeft(2), cents));
        }
        List<Path> backups;
        try (var files = Files.list(directory.resolve("backups"))) {
            backups = files.sorted().toList();
        }
        assertEquals(2, backups.size());
        // Sorted by file name, the last backup holds the fourth save, while the data file holds
        // the fifth.
        assertTrue(Files.readString(backups.get(1)).contains("balance: '0.04'"));
        assertTrue(Files.readString(directory.resolve("bank-data.yml")).contains("balance: '0.05'"));
        try (var files = Files.list(directory)) {
            // Only the data file and the backups folder are left, so no temporary file stays
            // beside them.
            assertEquals(2, files.count());
        }
    }
}
