/*
 * Keeps bank accounts, finalized transactions, transfer journal entries and quarantined records in
 * four in-memory maps and mirrors all of them to one YAML file. load parses the file into fresh
 * maps and swaps them in only after every section is read, moving records that fail to parse into
 * the quarantine map instead of aborting. Each save method normalizes its inputs through
 * MoneyRules, updates the maps, then rewrites the whole file through persist; if persist throws,
 * the touched maps are rolled back so memory keeps matching disk. persist writes a temporary file,
 * forces it to disk, backs up and prunes the current file, then moves the temporary file over it.
 * Public methods are synchronized on the instance, so map changes and file writes never
 * interleave.
 */
package com.fenrorel.bank.storage;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.BankTransaction;
import com.fenrorel.bank.domain.BankTransactionType;
import com.fenrorel.bank.domain.MoneyRules;
import com.fenrorel.bank.transfer.TransferDirection;
import com.fenrorel.bank.transfer.TransferJournalEntry;
import com.fenrorel.bank.transfer.TransferState;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Safe YAML storage for accounts, finalized ledger entries, and transfer journals.
 */
public final class YamlBankRepository implements BankRepository {
    /**
     * Written on every persist; load accepts versions 1 through this value and treats a missing
     * key as this value, so a file with version 0 or 3 is rejected.
     */
    static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * Absolute and normalized in the constructor; its parent directory holds the temporary files
     * and the backups directory.
     */
    private final Path dataFile;
    /**
     * A "backups" directory next to the data file, e.g. data/bank.yml gives data/backups.
     */
    private final Path backupDirectory;
    private final MoneyRules moneyRules;
    /**
     * Maximum number of bank-data-* files kept in the backup directory after each write.
     */
    private final int backupRetention;
    /**
     * Supplies timestamps for new accounts, quarantined records and backup file names; the
     * package-private constructor lets a fixed clock be passed in.
     */
    private final Clock clock;
    /**
     * Keyed by player id; insertion order is kept, so persist writes records in a stable order.
     */
    private final Map<UUID, BankAccount> accounts = new LinkedHashMap<>();
    private final Map<UUID, BankTransaction> transactions = new LinkedHashMap<>();
    private final Map<UUID, TransferJournalEntry> journals = new LinkedHashMap<>();
    /**
     * Keyed by quarantine id, which is a fresh random UUID for records quarantined during load.
     */
    private final Map<UUID, QuarantinedRecord> quarantine = new LinkedHashMap<>();

    public YamlBankRepository(Path dataFile, MoneyRules moneyRules, int backupRetention) {
        this(dataFile, moneyRules, backupRetention, Clock.systemUTC());
    }

    /**
     * A retention below 1 is rejected because pruneBackups would then delete every backup,
     * including the one it just made.
     */
    YamlBankRepository(Path dataFile, MoneyRules moneyRules, int backupRetention, Clock clock) {
        this.dataFile = Objects.requireNonNull(dataFile, "dataFile").toAbsolutePath().normalize();
        this.backupDirectory = this.dataFile.resolveSibling("backups");
        this.moneyRules = Objects.requireNonNull(moneyRules, "moneyRules");
        this.clock = Objects.requireNonNull(clock, "clock");
        if (backupRetention < 1) {
            throw new IllegalArgumentException("backupRetention must be at least 1");
        }
        this.backupRetention = backupRetention;
    }

    @Override
    public synchronized void load() {
        // A missing file means no data yet: all maps are emptied and nothing is written until the
        // first persist.
        if (!Files.exists(dataFile)) {
            accounts.clear();
            transactions.clear();
            journals.clear();
            quarantine.clear();
            return;
        }
        // Parse errors are wrapped and thrown before any live map is touched, so the previous
        // in-memory state stays in place.
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(dataFile.toFile());
        } catch (IOException | InvalidConfigurationException exception) {
            throw new BankStorageException("Could not safely load bank data from " + dataFile, exception);
        }
        // With no schema-version key the file is read as the current version.
        int schemaVersion = yaml.getInt("schema-version", CURRENT_SCHEMA_VERSION);
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new BankStorageException("Unsupported bank data schema version: " + schemaVersion);
        }
        // The live maps are replaced only after all four loaders have finished, so the swap below
        // is all or nothing.
        Map<UUID, BankAccount> loadedAccounts = new LinkedHashMap<>();
        Map<UUID, BankTransaction> loadedTransactions = new LinkedHashMap<>();
        Map<UUID, TransferJournalEntry> loadedJournals = new LinkedHashMap<>();
        Map<UUID, QuarantinedRecord> loadedQuarantine = new LinkedHashMap<>();
        loadAccounts(yaml, loadedAccounts, loadedQuarantine);
        loadTransactions(yaml, loadedTransactions, loadedQuarantine);
        loadJournals(yaml, loadedJournals, loadedQuarantine);
        // Previously stored quarantine records are added to the same map as records quarantined
        // during this load; the bad originals are left out of the other maps, so the next persist
        // drops them from their sections and keeps only the quarantine copies.
        loadQuarantine(yaml, loadedQuarantine);
        accounts.clear();
        accounts.putAll(loadedAccounts);
        transactions.clear();
        transactions.putAll(loadedTransactions);
        journals.clear();
        journals.putAll(loadedJournals);
        quarantine.clear();
        quarantine.putAll(loadedQuarantine);
    }

    @Override
    public synchronized BankAccount account(UUID playerId, String lastKnownName) {
        Objects.requireNonNull(playerId, "playerId");
        BankAccount existing = accounts.get(playerId);
        if (existing != null) {
            if (lastKnownName != null && !lastKnownName.isBlank() && !existing.lastKnownName().equals(lastKnownName)) {
                return new BankAccount(existing.playerId(), lastKnownName, existing.balance(), existing.updatedAt());
            }
            return existing;
        }
        return new BankAccount(playerId, lastKnownName, moneyRules.normalizeBalance(BigDecimal.ZERO), clock.millis());
    }

    @Override
    public synchronized Optional<BankAccount> findAccount(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return Optional.ofNullable(accounts.get(playerId));
    }

    @Override
    public synchronized Optional<BankTransaction> findTransaction(UUID transactionId) {
        Objects.requireNonNull(transactionId, "transactionId");
        return Optional.ofNullable(transactions.get(transactionId));
    }

    @Override
    public synchronized void saveAccount(BankAccount account) {
        BankAccount normalized = normalizeAccount(account);
        BankAccount previous = accounts.put(normalized.playerId(), normalized);
        try {
            persist();
        } catch (RuntimeException exception) {
            restoreAccount(normalized.playerId(), previous);
            throw exception;
        }
    }

    @Override
    public synchronized void saveAccountAndTransaction(BankAccount account, BankTransaction transaction) {
        BankAccount normalizedAccount = normalizeAccount(account);
        BankTransaction normalizedTransaction = normalizeTransaction(transaction);
        if (!normalizedAccount.playerId().equals(normalizedTransaction.playerId())) {
            throw new IllegalArgumentException("Transaction player does not match account");
        }
        // Ledger entries are never overwritten here; a reused id is an error even if the content
        // matches.
        if (transactions.containsKey(normalizedTransaction.transactionId())) {
            throw new IllegalArgumentException("Duplicate bank transaction ID: " + normalizedTransaction.transactionId());
        }
        BankAccount previousAccount = accounts.put(normalizedAccount.playerId(), normalizedAccount);
        transactions.put(normalizedTransaction.transactionId(), normalizedTransaction);
        try {
            persist();
        } catch (RuntimeException exception) {
            restoreAccount(normalizedAccount.playerId(), previousAccount);
            transactions.remove(normalizedTransaction.transactionId());
            throw exception;
        }
    }

    @Override
    public synchronized void saveJournal(TransferJournalEntry journalEntry) {
        TransferJournalEntry normalized = normalizeJournal(journalEntry);
        TransferJournalEntry previous = journals.put(normalized.transactionId(), normalized);
        try {
            persist();
        } catch (RuntimeException exception) {
            if (previous == null) {
                journals.remove(normalized.transactionId());
            } else {
                journals.put(previous.transactionId(), previous);
            }
            throw exception;
        }
    }

    @Override
    public synchronized void saveAccountTransactionAndJournal(
            BankAccount account,
            BankTransaction transaction,
            TransferJournalEntry journalEntry
    ) {
        BankAccount normalizedAccount = normalizeAccount(account);
        BankTransaction normalizedTransaction = normalizeTransaction(transaction);
        TransferJournalEntry normalizedJournal = normalizeJournal(journalEntry);
        UUID transactionId = normalizedTransaction.transactionId();
        // The account, the transaction and the journal must all name the same player, and the
        // journal must share the transaction id.
        if (!normalizedAccount.playerId().equals(normalizedTransaction.playerId())
                || !normalizedAccount.playerId().equals(normalizedJournal.playerId())
                || !transactionId.equals(normalizedJournal.transactionId())) {
            throw new IllegalArgumentException("Account, transaction, and journal identities must match");
        }
        BankTransaction previousTransaction = transactions.get(transactionId);
        if (previousTransaction != null && !previousTransaction.equals(normalizedTransaction)) {
            throw new IllegalArgumentException("Conflicting bank transaction ID: " + transactionId);
        }
        BankAccount previousAccount = accounts.put(normalizedAccount.playerId(), normalizedAccount);
        TransferJournalEntry previousJournal = journals.put(transactionId, normalizedJournal);
        transactions.put(transactionId, normalizedTransaction);
        try {
            persist();
        } catch (RuntimeException exception) {
            restoreAccount(normalizedAccount.playerId(), previousAccount);
            if (previousTransaction == null) {
                transactions.remove(transactionId);
            } else {
                transactions.put(transactionId, previousTransaction);
            }
            if (previousJournal == null) {
                journals.remove(transactionId);
            } else {
                journals.put(transactionId, previousJournal);
            }
            throw exception;
        }
    }

    @Override
    public synchronized void deleteJournal(UUID transactionId) {
        Objects.requireNonNull(transactionId, "transactionId");
        TransferJournalEntry previous = journals.remove(transactionId);
        if (previous == null) {
            return;
        }
        try {
            persist();
        } catch (RuntimeException exception) {
            journals.put(transactionId, previous);
            throw exception;
        }
    }

    @Override
    public synchronized List<TransferJournalEntry> journalEntries() {
        // Returns an immutable snapshot, so callers cannot change the map and later saves do not
        // show up in an earlier result.
        return List.copyOf(journals.values());
    }

    @Override
    public synchronized List<BankTransaction> history(UUID playerId, int limit) {
        Objects.requireNonNull(playerId, "playerId");
        if (limit < 1) {
            throw new IllegalArgumentException("History limit must be at least 1");
        }
        return transactions.values().stream()
                .filter(transaction -> transaction.playerId().equals(playerId))
                .sorted(Comparator.comparingLong(BankTransaction::createdAt)
                        .reversed()
                        .thenComparing(transaction -> transaction.transactionId().toString()))
                .limit(limit)
                .toList();
    }

    @Override
    public synchronized int historyCount(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return Math.toIntExact(transactions.values().stream().filter(transaction -> transaction.playerId().equals(playerId)).count());
    }

    @Override
    public synchronized Collection<BankAccount> accounts() {
        return List.copyOf(accounts.values());
    }

    @Override
    public synchronized List<QuarantinedRecord> quarantinedRecords() {
        return List.copyOf(quarantine.values());
    }

    @Override
    public synchronized void flush() {
        persist();
    }

    Path dataFile() {
        return dataFile;
    }

    /**
     * Rebuilds the account with its balance passed through normalizeBalance; the other fields are
     * copied unchanged.
     */
    private BankAccount normalizeAccount(BankAccount account) {
        Objects.requireNonNull(account, "account");
        return new BankAccount(account.playerId(), account.lastKnownName(), moneyRules.normalizeBalance(account.balance()), account.updatedAt());
    }

    /**
     * Amount and both balances all go through normalizeBalance, matching the parseBalance calls in
     * loadTransactions.
     */
    private BankTransaction normalizeTransaction(BankTransaction transaction) {
        Objects.requireNonNull(transaction, "transaction");
        return new BankTransaction(
                transaction.transactionId(),
                transaction.playerId(),
                transaction.playerName(),
                transaction.type(),
                moneyRules.normalizeBalance(transaction.amount()),
                moneyRules.normalizeBalance(transaction.balanceBefore()),
                moneyRules.normalizeBalance(transaction.balanceAfter()),
                transaction.actor(),
                transaction.note(),
                transaction.createdAt()
        );
    }

    /**
     * The transfer amount goes through normalizeAmount and the four balances through
     * normalizeBalance, matching the parseAmount and parseBalance calls in loadJournals.
     */
    private TransferJournalEntry normalizeJournal(TransferJournalEntry entry) {
        Objects.requireNonNull(entry, "entry");
        return new TransferJournalEntry(
                entry.transactionId(),
                entry.playerId(),
                entry.playerName(),
                entry.direction(),
                moneyRules.normalizeAmount(entry.amount()),
                moneyRules.normalizeBalance(entry.bankBefore()),
                moneyRules.normalizeBalance(entry.bankAfter()),
                moneyRules.normalizeBalance(entry.walletBefore()),
                moneyRules.normalizeBalance(entry.walletAfterExpected()),
                entry.state(),
                entry.detail(),
                entry.createdAt(),
                entry.updatedAt()
        );
    }

    /**
     * A null previous value means the key was absent before the change, so it is removed rather
     * than set to null.
     */
    private void restoreAccount(UUID playerId, BankAccount previous) {
        if (previous == null) {
            accounts.remove(playerId);
        } else {
            accounts.put(playerId, previous);
        }
    }

    /**
     * Each key under "accounts" must be a player UUID whose section has a balance string. A bad
     * key, a scalar instead of a section, a missing balance or a parse failure sends that one
     * record to quarantine with its path and raw content, and the loop goes on. A missing name
     * becomes "" and a missing updated-at becomes 0.
     */
    private void loadAccounts(
            YamlConfiguration yaml,
            Map<UUID, BankAccount> loadedAccounts,
            Map<UUID, QuarantinedRecord> loadedQuarantine
    ) {
        ConfigurationSection root = yaml.getConfigurationSection("accounts");
        // A file without this section simply has no accounts.
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            String path = "accounts." + key;
            try {
                ConfigurationSection section = yaml.getConfigurationSection(path);
                if (section == null) {
                    throw new IllegalArgumentException("Account record is not a section");
                }
                // UUID.fromString throws IllegalArgumentException for a malformed key, which the
                // catch below quarantines.
                UUID playerId = UUID.fromString(key);
                String balanceValue = section.getString("balance");
                if (balanceValue == null) {
                    throw new IllegalArgumentException("Account balance is missing");
                }
                BankAccount account = new BankAccount(
                        playerId,
                        section.getString("name", ""),
                        moneyRules.parseBalance(balanceValue),
                        section.getLong("updated-at", 0L)
                );
                loadedAccounts.put(playerId, account);
            } catch (RuntimeException exception) {
                quarantine(loadedQuarantine, path, describe(exception), rawValue(yaml, path));
            }
        }
    }

    /**
     * Five fields are required and parsed strictly; player-name, actor, note and created-at fall
     * back to "", "SYSTEM", "" and 0. The record key is the transaction id.
     */
    private void loadTransactions(
            YamlConfiguration yaml,
            Map<UUID, BankTransaction> loadedTransactions,
            Map<UUID, QuarantinedRecord> loadedQuarantine
    ) {
        ConfigurationSection root = yaml.getConfigurationSection("transactions");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            String path = "transactions." + key;
            try {
                ConfigurationSection section = yaml.getConfigurationSection(path);
                if (section == null) {
                    throw new IllegalArgumentException("Transaction record is not a section");
                }
                String playerValue = section.getString("player");
                String typeValue = section.getString("type");
                String amountValue = section.getString("amount");
                String beforeValue = section.getString("balance-before");
                String afterValue = section.getString("balance-after");
                if (playerValue == null
                        || typeValue == null
                        || amountValue == null
                        || beforeValue == null
                        || afterValue == null) {
                    throw new IllegalArgumentException("Required transaction field is missing");
                }
                BankTransaction transaction = new BankTransaction(
                        UUID.fromString(key),
                        UUID.fromString(playerValue),
                        section.getString("player-name", ""),
                        BankTransactionType.valueOf(typeValue),
                        moneyRules.parseBalance(amountValue),
                        moneyRules.parseBalance(beforeValue),
                        moneyRules.parseBalance(afterValue),
                        section.getString("actor", "SYSTEM"),
                        section.getString("note", ""),
                        section.getLong("created-at", 0L)
                );
                loadedTransactions.put(transaction.transactionId(), transaction);
            } catch (RuntimeException exception) {
                quarantine(loadedQuarantine, path, describe(exception), rawValue(yaml, path));
            }
        }
    }

    /**
     * Eight fields are required; the direction and state names must match TransferDirection and
     * TransferState constants exactly or the record is quarantined. The amount uses parseAmount
     * while the four balances use parseBalance.
     */
    private void loadJournals(
            YamlConfiguration yaml,
            Map<UUID, TransferJournalEntry> loadedJournals,
            Map<UUID, QuarantinedRecord> loadedQuarantine
    ) {
        ConfigurationSection root = yaml.getConfigurationSection("journals");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            String path = "journals." + key;
            try {
                ConfigurationSection section = yaml.getConfigurationSection(path);
                if (section == null) {
                    throw new IllegalArgumentException("Journal record is not a section");
                }
                String playerValue = section.getString("player");
                String directionValue = section.getString("direction");
                String amountValue = section.getString("amount");
                String bankBeforeValue = section.getString("bank-before");
                String bankAfterValue = section.getString("bank-after");
                String walletBeforeValue = section.getString("wallet-before");
                String walletAfterValue = section.getString("wallet-after-expected");
                String stateValue = section.getString("state");
                if (playerValue == null
                        || directionValue == null
                        || amountValue == null
                        || bankBeforeValue == null
                        || bankAfterValue == null
                        || walletBeforeValue == null
                        || walletAfterValue == null
                        || stateValue == null) {
                    throw new IllegalArgumentException("Required journal field is missing");
                }
                TransferJournalEntry entry = new TransferJournalEntry(
                        UUID.fromString(key),
                        UUID.fromString(playerValue),
                        section.getString("player-name", ""),
                        TransferDirection.valueOf(directionValue),
                        moneyRules.parseAmount(amountValue),
                        moneyRules.parseBalance(bankBeforeValue),
                        moneyRules.parseBalance(bankAfterValue),
                        moneyRules.parseBalance(walletBeforeValue),
                        moneyRules.parseBalance(walletAfterValue),
                        TransferState.valueOf(stateValue),
                        section.getString("detail", ""),
                        section.getLong("created-at", 0L),
                        section.getLong("updated-at", 0L)
                );
                loadedJournals.put(entry.transactionId(), entry);
            } catch (RuntimeException exception) {
                quarantine(loadedQuarantine, path, describe(exception), rawValue(yaml, path));
            }
        }
    }

    /**
     * Reloads stored quarantine records under their own ids; missing fields get defaults. A
     * malformed entry is quarantined again under a new random id with source path
     * "quarantine.<key>".
     */
    private void loadQuarantine(
            YamlConfiguration yaml,
            Map<UUID, QuarantinedRecord> loadedQuarantine
    ) {
        ConfigurationSection root = yaml.getConfigurationSection("quarantine");
        if (root == null) {
            return;
        }
        for (String key : root.getKeys(false)) {
            String path = "quarantine." + key;
            try {
                ConfigurationSection section = yaml.getConfigurationSection(path);
                if (section == null) {
                    throw new IllegalArgumentException("Quarantine record is not a section");
                }
                QuarantinedRecord record = new QuarantinedRecord(
                        UUID.fromString(key),
                        section.getString("source-path", ""),
                        section.getString("reason", ""),
                        section.getString("raw-value", ""),
                        section.getLong("quarantined-at", 0L)
                );
                loadedQuarantine.put(record.quarantineId(), record);
            } catch (RuntimeException exception) {
                quarantine(loadedQuarantine, path, describe(exception), rawValue(yaml, path));
            }
        }
    }

    /**
     * A new random id each time means several failures from the same path, or across loads, never
     * overwrite one another; the timestamp is when the record was quarantined, not when it was
     * written.
     */
    private void quarantine(
            Map<UUID, QuarantinedRecord> target,
            String sourcePath,
            String reason,
            String rawValue
    ) {
        UUID quarantineId = UUID.randomUUID();
        target.put(quarantineId, new QuarantinedRecord(quarantineId, sourcePath, reason, rawValue, clock.millis()));
    }

    /**
     * For a section returns its flattened deep values, e.g. {balance=abc, name=x}; for a scalar
     * returns its string form, and "null" when the path holds nothing.
     */
    private static String rawValue(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section != null) {
            return section.getValues(true).toString();
        }
        return String.valueOf(yaml.get(path));
    }

    /**
     * Uses the exception message, or the exception's simple class name when the message is null or
     * blank.
     */
    private static String describe(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Builds a fresh document from the four maps on every call, so entries removed from memory
     * also vanish from the file. Money is stored as toPlainString text so it never uses exponent
     * notation (a value of 1E+3 is written "1000"), and the loaders read it back with getString;
     * timestamps are stored as numbers.
     */
    private void persist() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", CURRENT_SCHEMA_VERSION);
        for (BankAccount account : accounts.values()) {
            String base = "accounts." + account.playerId();
            yaml.set(base + ".name", account.lastKnownName());
            yaml.set(base + ".balance", account.balance().toPlainString());
            yaml.set(base + ".updated-at", account.updatedAt());
        }
        for (BankTransaction transaction : transactions.values()) {
            String base = "transactions." + transaction.transactionId();
            yaml.set(base + ".player", transaction.playerId().toString());
            yaml.set(base + ".player-name", transaction.playerName());
            yaml.set(base + ".type", transaction.type().name());
            yaml.set(base + ".amount", transaction.amount().toPlainString());
            yaml.set(base + ".balance-before", transaction.balanceBefore().toPlainString());
            yaml.set(base + ".balance-after", transaction.balanceAfter().toPlainString());
            yaml.set(base + ".actor", transaction.actor());
            yaml.set(base + ".note", transaction.note());
            yaml.set(base + ".created-at", transaction.createdAt());
        }
        for (TransferJournalEntry entry : journals.values()) {
            String base = "journals." + entry.transactionId();
            yaml.set(base + ".player", entry.playerId().toString());
            yaml.set(base + ".player-name", entry.playerName());
            yaml.set(base + ".direction", entry.direction().name());
            yaml.set(base + ".amount", entry.amount().toPlainString());
            yaml.set(base + ".bank-before", entry.bankBefore().toPlainString());
            yaml.set(base + ".bank-after", entry.bankAfter().toPlainString());
            yaml.set(base + ".wallet-before", entry.walletBefore().toPlainString());
            yaml.set(base + ".wallet-after-expected", entry.walletAfterExpected().toPlainString());
            yaml.set(base + ".state", entry.state().name());
            yaml.set(base + ".detail", entry.detail());
            yaml.set(base + ".created-at", entry.createdAt());
            yaml.set(base + ".updated-at", entry.updatedAt());
        }
        for (QuarantinedRecord record : quarantine.values()) {
            String base = "quarantine." + record.quarantineId();
            yaml.set(base + ".source-path", record.sourcePath());
            yaml.set(base + ".reason", record.reason());
            yaml.set(base + ".raw-value", record.rawValue());
            yaml.set(base + ".quarantined-at", record.quarantinedAt());
        }
        writeSafely(yaml.saveToString());
    }

    /**
     * Order matters: the new content is fully written and forced before the old file is backed up
     * and replaced, so a failure before the move leaves the existing data file as it was.
     */
    private void writeSafely(String serialized) {
        Path parent = dataFile.getParent();
        // dataFile is absolute, so this only fails when it is a filesystem root.
        if (parent == null) {
            throw new BankStorageException("Bank data path has no parent directory");
        }
        Path temporary = null;
        try {
            Files.createDirectories(parent);
            // Created in the same directory as the data file so the final move stays on one
            // filesystem, which ATOMIC_MOVE needs; the name looks like bank.yml.<random>.tmp.
            temporary = Files.createTempFile(parent, dataFile.getFileName().toString() + ".", ".tmp");
            // No CREATE option is passed, so the file must already exist, which createTempFile
            // guarantees.
            Files.writeString(
                    temporary,
                    serialized,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );
            // Forcing before the move means the bytes that replace the data file are already on
            // disk.
            forceFile(temporary);
            // On the first write there is no previous file to back up or prune.
            if (Files.exists(dataFile)) {
                createBackup();
                pruneBackups();
            }
            replaceAuthoritativeFile(temporary);
            // Cleared only after the move succeeds, so the finally block deletes just a temporary
            // file left by a failed step.
            temporary = null;
        } catch (IOException exception) {
            // Only IOException is wrapped here; runtime exceptions pass straight through to the
            // rollback in the save methods.
            throw new BankStorageException("Could not safely persist bank data to " + dataFile, exception);
        } finally {
            if (temporary != null) {
                // A failed cleanup is ignored so it cannot replace the exception already being
                // thrown.
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The name combines the clock millis with a random UUID so two backups in the same millisecond
     * do not collide; attributes are copied and the copy is forced to disk before the data file is
     * replaced.
     */
    private void createBackup() throws IOException {
        Files.createDirectories(backupDirectory);
        Path backup = backupDirectory.resolve("bank-data-" + clock.millis() + "-" + UUID.randomUUID() + ".yml");
        Files.copy(dataFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        forceFile(backup);
    }

    /**
     * Lists regular files starting with "bank-data-", sorts them by name and deletes the oldest
     * until only backupRetention remain. Because the millis in the name have the same digit count,
     * name order follows creation order. Example: retention 3 with 5 matching files deletes the
     * first 2.
     */
    private void pruneBackups() throws IOException {
        if (!Files.isDirectory(backupDirectory)) {
            return;
        }
        List<Path> backups;
        try (Stream<Path> paths = Files.list(backupDirectory)) {
            backups = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().startsWith("bank-data-"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        int removeCount = Math.max(0, backups.size() - backupRetention);
        for (int index = 0; index < removeCount; index++) {
            Files.delete(backups.get(index));
        }
    }

    /**
     * Tries an atomic replacing move first and falls back to a plain replacing move when the
     * filesystem does not support atomic moves.
     */
    private void replaceAuthoritativeFile(Path temporary) throws IOException {
        try {
            Files.move(
                    temporary,
                    dataFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Opens the file for writing only to call force(true), which flushes both its content and its
     * metadata to the storage device.
     */
    private static void forceFile(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }
}
