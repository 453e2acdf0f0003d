/*
 * Moves money between a player's external wallet, reached through the wallet gateway, and a stored
 * bank balance, and lets staff edit the bank balance directly. Work for one player runs under that
 * player's lock so balance checks and writes do not interleave. A transfer first saves a PREPARED
 * journal entry, then changes the wallet, then records WALLET_APPLIED, then saves account,
 * transaction and BANK_APPLIED in one repository call, and finally marks the entry COMMITTED and
 * deletes it. Recovery compares current bank and wallet balances and the presence of the
 * transaction record against the journal's before and after values. It completes, abandons or
 * finalizes only when exactly one path fits; otherwise it marks the entry RECOVERY_REQUIRED, which
 * blocks that player's transfers and staff edits until reviewed.
 */
package com.fenrorel.bank.service;

import com.fenrorel.bank.config.BankLimits;
import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.BankTransaction;
import com.fenrorel.bank.domain.BankTransactionType;
import com.fenrorel.bank.domain.MoneyRules;
import com.fenrorel.bank.economy.WalletGateway;
import com.fenrorel.bank.economy.WalletMutationResult;
import com.fenrorel.bank.storage.BankRepository;
import com.fenrorel.bank.transfer.TransferDirection;
import com.fenrorel.bank.transfer.TransferJournalEntry;
import com.fenrorel.bank.transfer.TransferState;

import java.math.BigDecimal;
import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class BankService {

    private final BankRepository repository;
    private final WalletGateway walletGateway;
    private final MoneyRules moneyRules;
    private final BankLimits limits;
    private final Clock clock;
    /**
     * One lock per player id, created on first use and never removed. Every path that reads
     * balances and then writes holds it, so two transfers for one player cannot both pass the same
     * balance check.
     */
    private final ConcurrentHashMap<UUID, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * Uses default limits and the UTC system clock.
     */
    public BankService(BankRepository repository, WalletGateway walletGateway, MoneyRules moneyRules) {
        this(repository, walletGateway, moneyRules, BankLimits.defaults(), Clock.systemUTC());
    }

    public BankService(BankRepository repository, WalletGateway walletGateway, MoneyRules moneyRules, BankLimits limits) {
        this(repository, walletGateway, moneyRules, limits, Clock.systemUTC());
    }

    /**
     * Package-private so a fixed clock can be injected while keeping default limits.
     */
    BankService(BankRepository repository, WalletGateway walletGateway, MoneyRules moneyRules, Clock clock) {
        this(repository, walletGateway, moneyRules, BankLimits.defaults(), clock);
    }

    /**
     * All dependencies are required; a null argument fails here rather than on first use.
     */
    BankService(BankRepository repository, WalletGateway walletGateway, MoneyRules moneyRules,
                BankLimits limits, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.walletGateway = Objects.requireNonNull(walletGateway, "walletGateway");
        this.moneyRules = Objects.requireNonNull(moneyRules, "moneyRules");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public BankAccount account(UUID playerId, String playerName) {
        return repository.account(Objects.requireNonNull(playerId, "playerId"), playerName);
    }

    public BigDecimal walletBalance(UUID playerId) {
        return walletGateway.balance(Objects.requireNonNull(playerId, "playerId"));
    }

    public String economyProviderName() {
        return walletGateway.providerName();
    }

    public int quarantinedRecordCount() {
        return repository.quarantinedRecords().size();
    }

    /**
     * Pages are 1-based and fetched by asking the repository for the first page*pageSize entries,
     * then dropping the earlier pages. Example: 25 entries, page 2, size 10 gives start 10,
     * requests min(25, 20) = 20 entries and returns items 10 to 19. Page 3 gives start 20,
     * requests 25 and returns 5 items. Page 4 gives start 30, which is at least 25, so the result
     * is empty.
     */
    public List<BankTransaction> history(UUID playerId, int page, int pageSize) {
        Objects.requireNonNull(playerId, "playerId");
        if (page < 1 || pageSize < 1) {
            throw new IllegalArgumentException("History page and page size must be positive");
        }
        // Computed in long, so page - 1 times pageSize does not overflow here. The int product two
        // steps below throws ArithmeticException if it overflows.
        long start = Math.multiplyExact(page - 1L, pageSize);
        int count = repository.historyCount(playerId);
        if (start >= count) {
            return List.of();
        }
        int requested = Math.min(count, Math.multiplyExact(page, pageSize));
        List<BankTransaction> leading = repository.history(playerId, requested);
        return List.copyOf(leading.subList((int) start, leading.size()));
    }

    /**
     * Ceiling division with a floor of one page, so an empty history still reports page 1.
     * Example: 25 entries at size 10 gives (25 + 9) / 10 = 3. Zero entries gives 0, raised to 1.
     */
    public int historyPages(UUID playerId, int pageSize) {
        Objects.requireNonNull(playerId, "playerId");
        if (pageSize < 1) {
            throw new IllegalArgumentException("History page size must be positive");
        }
        int count = repository.historyCount(playerId);
        return Math.max(1, (count + pageSize - 1) / pageSize);
    }

    /**
     * Sorted by the lowercased last known name, so names that differ only in case sort next to
     * each other.
     */
    public List<BankAccount> knownAccounts() {
        return repository.accounts().stream()
                .sorted(Comparator.comparing(account -> account.lastKnownName().toLowerCase()))
                .toList();
    }

    public BankAdminResult adminSetBalance(UUID playerId, String playerName, BigDecimal requestedBalance, String actor) {
        return adminMutation(playerId, playerName, requestedBalance, actor, AdminOperation.SET);
    }

    public BankAdminResult adminAddBalance(UUID playerId, String playerName, BigDecimal requestedAmount, String actor) {
        return adminMutation(playerId, playerName, requestedAmount, actor, AdminOperation.ADD);
    }

    public BankAdminResult adminRemoveBalance(UUID playerId, String playerName, BigDecimal requestedAmount, String actor) {
        return adminMutation(playerId, playerName, requestedAmount, actor, AdminOperation.REMOVE);
    }

    /**
     * Lists only entries that still need attention. Committed entries are ones whose deletion
     * failed, and they are left out. Oldest first, with ties broken by the transaction id text so
     * the order stays the same between calls.
     */
    public List<TransferJournalEntry> recoveryEntries() {
        return repository.journalEntries().stream()
                .filter(entry -> entry.state() != TransferState.COMMITTED)
                .sorted(Comparator.comparingLong(TransferJournalEntry::createdAt)
                        .thenComparing(entry -> entry.transactionId().toString()))
                .toList();
    }

    /**
     * Read-only snapshot taken without the player's lock; it changes nothing. Returns null for an
     * unknown or null id. A wallet read failure is not thrown. It is returned as error text with
     * the wallet value left null.
     */
    public RecoveryInspection inspectRecovery(UUID transactionId) {
        TransferJournalEntry entry = findJournal(transactionId);
        if (entry == null) {
            return null;
        }
        BankAccount account = repository.account(entry.playerId(), entry.playerName());
        BigDecimal wallet = null;
        String walletError = "";
        try {
            wallet = walletGateway.balance(entry.playerId());
        } catch (RuntimeException exception) {
            walletError = message(exception);
        }
        return new RecoveryInspection(entry, account.balance(), wallet,
                repository.findTransaction(entry.transactionId()).isPresent(), walletError);
    }

    public RecoveryReviewResult reviewRecovery(UUID transactionId) {
        // The first lookup only finds which player's lock to take. The entry is looked up again
        // under the lock because another thread may have resolved or changed it in between.
        TransferJournalEntry initial = findJournal(transactionId);
        if (initial == null) {
            return new RecoveryReviewResult(RecoveryReviewStatus.NOT_FOUND,
                "That recovery record no longer exists.");
        }
        ReentrantLock lock = lock(initial.playerId());
        lock.lock();
        try {
            TransferJournalEntry entry = findJournal(transactionId);
            if (entry == null) {
                return new RecoveryReviewResult(RecoveryReviewStatus.NOT_FOUND,
                    "That recovery record no longer exists.");
            }
            // Entries not yet flagged for staff go through the same automatic decision used at
            // startup.
            if (entry.state() != TransferState.RECOVERY_REQUIRED) {
                RecoveryOutcome outcome = recoverLocked(entry);
                return recoveryReviewResult(outcome);
            }

            BankAccount account = repository.account(entry.playerId(), entry.playerName());
            BigDecimal wallet;
            try {
                wallet = walletGateway.balance(entry.playerId());
            } catch (RuntimeException exception) {
                return new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED,
                    "Wallet balance is still unreadable: " + message(exception));
            }

            // The three checks below are the same evidence tests as recoverLocked. For a flagged
            // entry they ignore which journal state was last reached, so staff can clear it once
            // balances line up.
            boolean transactionPresent = repository.findTransaction(entry.transactionId()).isPresent();
            boolean bankIsBefore = equal(account.balance(), entry.bankBefore());
            boolean bankIsAfter = equal(account.balance(), entry.bankAfter());
            boolean walletIsBefore = equal(wallet, entry.walletBefore());
            boolean walletIsAfter = equal(wallet, entry.walletAfterExpected());

            // Nothing moved: both balances still equal their before values and no transaction was
            // written, so deleting the journal loses nothing.
            if (bankIsBefore && walletIsBefore && !transactionPresent) {
                try {
                    repository.deleteJournal(entry.transactionId());
                    return new RecoveryReviewResult(RecoveryReviewStatus.ABANDONED,
                        "No wallet or bank mutation is present; the stale journal was cleared.");
                } catch (RuntimeException exception) {
                    return new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED,
                        "The journal could not be cleared safely: " + message(exception));
                }
            }

            // The wallet moved but the bank did not, so the bank side is written from the
            // journal's stored values.
            if (bankIsBefore && walletIsAfter && !transactionPresent) {
                if (recoverBankSide(entry)) {
                    return new RecoveryReviewResult(RecoveryReviewStatus.COMPLETED,
                        "Wallet movement was proven and the matching bank side was completed.");
                }
                return new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED,
                    "The bank side could not be completed safely.");
            }

            // Both sides moved and the transaction exists; only the journal still needs to be
            // committed and removed.
            if (bankIsAfter && walletIsAfter && transactionPresent) {
                if (finalizeCommitted(entry)) {
                    return new RecoveryReviewResult(RecoveryReviewStatus.COMPLETED,
                        "Both balances and the transaction record match; recovery was finalized.");
                }
                return new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED,
                    "The completed transfer could not be finalized safely.");
            }

            // Any other mix is left for staff. The wallet is never changed here. The detail is
            // saved with the current balances so the next review shows what was seen.
            String detail = "Evidence is still ambiguous. Current bank=" + account.balance().toPlainString()
                    + ", wallet=" + wallet.toPlainString() + ". No wallet mutation was attempted.";
            markRecoveryRequired(entry, detail);
            return new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED, detail);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Moves money from the wallet into the bank.
     */
    public BankTransferResult deposit(UUID playerId, String playerName, BigDecimal requestedAmount) {
        return transfer(playerId, playerName, requestedAmount, TransferDirection.DEPOSIT);
    }

    /**
     * Moves money from the bank into the wallet.
     */
    public BankTransferResult withdraw(UUID playerId, String playerName, BigDecimal requestedAmount) {
        return transfer(playerId, playerName, requestedAmount, TransferDirection.WITHDRAW);
    }

    /**
     * Meant to sweep every journal entry, oldest first, taking each player's lock in turn. The
     * list is read once before any locking, so each entry is judged in the state it had when read.
     * The summary total counts every entry, including committed leftovers. Those are counted as
     * completed when their deletion succeeds.
     */
    public RecoverySummary recoverPendingTransfers() {
        List<TransferJournalEntry> entries = repository.journalEntries().stream()
                .sorted(Comparator.comparingLong(TransferJournalEntry::createdAt))
                .toList();
        int completed = 0;
        int abandonedPrepared = 0;
        int recoveryRequired = 0;
        for (TransferJournalEntry entry : entries) {
            ReentrantLock lock = lock(entry.playerId());
            lock.lock();
            try {
                RecoveryOutcome outcome = recoverLocked(entry);
                // Each outcome adds to exactly one counter, so the three counters sum to the entry
                // count.
                switch (outcome) {
                    case COMPLETED -> completed++;
                    case ABANDONED -> abandonedPrepared++;
                    case REQUIRED -> recoveryRequired++;
                }
            } finally {
                lock.unlock();
            }
        }
        return new RecoverySummary(entries.size(), completed, abandonedPrepared, recoveryRequired);
    }

    /**
     * Staff edits change only the bank side, so no journal is needed. The account and its
     * transaction are saved in one repository call.
     */
    private BankAdminResult adminMutation(UUID playerId, String playerName, BigDecimal requestedValue,
                                          String actor, AdminOperation operation) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(operation, "operation");
        ReentrantLock lock = lock(playerId);
        lock.lock();
        try {
            BankAccount current = repository.account(playerId, playerName);
            // The blocking check runs before input is validated. While a transfer is unresolved,
            // staff cannot change the balance that recovery compares against.
            TransferJournalEntry blocking = blockingJournal(playerId);
            if (blocking != null) {
                return adminResult(BankAdminStatus.RECOVERY_REQUIRED, current.balance(), current.balance(),
                        "An unresolved transfer must be reviewed before staff can edit this bank balance.");
            }

            BigDecimal normalized;
            try {
                // SET takes a balance value and ADD or REMOVE take an amount, so each kind goes
                // through its own normalization rule.
                normalized = operation == AdminOperation.SET
                        ? moneyRules.normalizeBalance(requestedValue)
                        : moneyRules.normalizeAmount(requestedValue);
            } catch (RuntimeException exception) {
                return adminResult(BankAdminStatus.INVALID_AMOUNT, current.balance(), current.balance(), message(exception));
            }

            final BigDecimal nextBalance;
            final BankTransactionType transactionType;
            final String note;
            switch (operation) {
                case SET -> {
                    nextBalance = normalized;
                    transactionType = BankTransactionType.ADMIN_SET;
                    // For SET the recorded transaction amount is the new balance itself, not the
                    // difference from the old one.
                    note = "Bank balance set to " + normalized.toPlainString();
                }
                case ADD -> {
                    // Example: balance 100 plus 25 gives 125. This result is not checked against
                    // the bank limits that transfers use.
                    nextBalance = moneyRules.normalizeBalance(current.balance().add(normalized));
                    transactionType = BankTransactionType.ADMIN_ADD;
                    note = "Staff bank credit";
                }
                case REMOVE -> {
                    // Removal never takes the balance below zero. Example: balance 10 with a
                    // removal of 15 is refused and nothing is saved.
                    if (current.balance().compareTo(normalized) < 0) {
                        return adminResult(BankAdminStatus.INSUFFICIENT_BANK, current.balance(), current.balance(),
                                "The bank does not contain enough funds for that removal.");
                    }
                    nextBalance = moneyRules.normalizeBalance(current.balance().subtract(normalized));
                    transactionType = BankTransactionType.ADMIN_REMOVE;
                    note = "Staff bank debit";
                }
                default -> throw new IllegalStateException("Unhandled admin operation");
            }

            long now = clock.millis();
            BankAccount updated = new BankAccount(playerId, playerName, nextBalance, now);
            BankTransaction transaction = new BankTransaction(UUID.randomUUID(), playerId, playerName,
                    transactionType, normalized, current.balance(), nextBalance,
                    actor == null || actor.isBlank() ? "STAFF" : actor, note, now);
            try {
                repository.saveAccountAndTransaction(updated, transaction);
                return adminResult(BankAdminStatus.SUCCESS, current.balance(), nextBalance, "");
            } catch (RuntimeException exception) {
                // The save failed, so before and after both report the unchanged balance.
                return adminResult(BankAdminStatus.STORAGE_ERROR, current.balance(), current.balance(), message(exception));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Every check that can refuse the transfer runs before the journal is written. Once the
     * PREPARED entry exists, every outcome either removes it or leaves evidence for recovery.
     * Example deposit of 30 with wallet 100 and bank 50: the wallet is expected to reach 70 and
     * the bank 80.
     */
    private BankTransferResult transfer(UUID playerId, String playerName, BigDecimal requestedAmount,
                                        TransferDirection direction) {
        Objects.requireNonNull(playerId, "playerId");
        ReentrantLock lock = lock(playerId);
        lock.lock();
        try {
            BigDecimal amount;
            try {
                amount = moneyRules.normalizeAmount(requestedAmount);
            } catch (RuntimeException exception) {
                return result(BankTransferStatus.INVALID_AMOUNT, null, requestedAmount, null, null, message(exception));
            }

            // The limits report a violation as text; a blank string means the amount is allowed.
            String transferViolation = limits.transferViolation(amount);
            if (!transferViolation.isBlank()) {
                return result(BankTransferStatus.INVALID_AMOUNT, null, amount, null, null, transferViolation);
            }

            // Any unresolved entry for this player blocks new transfers, because its before and
            // after balances must still match for recovery to work.
            TransferJournalEntry blocking = blockingJournal(playerId);
            if (blocking != null) {
                return result(BankTransferStatus.RECOVERY_REQUIRED, blocking.transactionId(), amount,
                        repository.account(playerId, playerName).balance(), safeWalletBalance(playerId),
                        "An earlier transfer requires recovery.");
            }

            BankAccount account = repository.account(playerId, playerName);
            BigDecimal bankBefore = account.balance();
            BigDecimal walletBefore;
            try {
                walletBefore = walletGateway.balance(playerId);
            } catch (RuntimeException exception) {
                return result(BankTransferStatus.ECONOMY_REJECTED, null, amount, bankBefore, null, message(exception));
            }

            // Deposits need enough in the wallet and withdrawals need enough in the bank. Each
            // direction checks only its source.
            if (direction == TransferDirection.DEPOSIT && walletBefore.compareTo(amount) < 0) {
                return result(BankTransferStatus.INSUFFICIENT_WALLET, null, amount, bankBefore, walletBefore,
                        "Wallet balance is too low.");
            }
            if (direction == TransferDirection.WITHDRAW && bankBefore.compareTo(amount) < 0) {
                return result(BankTransferStatus.INSUFFICIENT_BANK, null, amount, bankBefore, walletBefore,
                        "Bank balance is too low.");
            }
            // A negative wallet is refused in both directions.
            if (walletBefore.signum() < 0) {
                return result(BankTransferStatus.ECONOMY_REJECTED, null, amount, bankBefore, walletBefore,
                        "Wallet balance is negative.");
            }

            BigDecimal bankAfter = direction == TransferDirection.DEPOSIT
                    ? moneyRules.normalizeBalance(bankBefore.add(amount))
                    : moneyRules.normalizeBalance(bankBefore.subtract(amount));
            // The resulting bank balance must pass the balance limit, which is checked separately
            // from the per-transfer limit.
            String balanceViolation = limits.bankBalanceViolation(bankAfter);
            if (!balanceViolation.isBlank()) {
                return result(BankTransferStatus.INVALID_AMOUNT, null, amount, bankBefore, walletBefore,
                        balanceViolation);
            }

            BigDecimal walletExpected = direction == TransferDirection.DEPOSIT
                    ? moneyRules.normalizeBalance(walletBefore.subtract(amount))
                    : moneyRules.normalizeBalance(walletBefore.add(amount));

            long now = clock.millis();
            UUID transactionId = UUID.randomUUID();
            // Stores both before values and both expected after values. Recovery can later tell
            // which side moved just by comparing balances.
            TransferJournalEntry prepared = new TransferJournalEntry(transactionId, playerId, playerName,
                    direction, amount, bankBefore, bankAfter, walletBefore, walletExpected,
                    TransferState.PREPARED, "", now, now);
            try {
                // Saved before the wallet is touched. If this save fails nothing has moved, so a
                // plain storage error is enough.
                repository.saveJournal(prepared);
            } catch (RuntimeException exception) {
                return result(BankTransferStatus.STORAGE_ERROR, transactionId, amount, bankBefore, walletBefore,
                        message(exception));
            }

            WalletMutationResult mutation;
            try {
                // A deposit takes from the wallet and a withdrawal pays into it.
                mutation = direction == TransferDirection.DEPOSIT
                        ? walletGateway.withdraw(playerId, amount)
                        : walletGateway.deposit(playerId, amount);
            } catch (RuntimeException exception) {
                return reconcileWalletException(prepared, exception);
            }

            if (!mutation.success()) {
                // The gateway refused and the wallet still shows its before value, so the attempt
                // is undone by deleting the journal.
                if (equal(mutation.observedBalance(), walletBefore)) {
                    try {
                        repository.deleteJournal(transactionId);
                    } catch (RuntimeException exception) {
                        return recoveryResult(prepared, bankBefore, mutation.observedBalance(),
                                "Economy rejected the transfer, but journal cleanup failed: " + message(exception));
                    }
                    return result(BankTransferStatus.ECONOMY_REJECTED, transactionId, amount, bankBefore,
                            mutation.observedBalance(), mutation.error());
                }
                // The gateway reported failure but the wallet shows exactly the expected value.
                // The money did move, so the bank side must follow.
                if (equal(mutation.observedBalance(), walletExpected)) {
                    return applyBankAfterWallet(prepared, mutation.observedBalance(),
                            "Economy reported failure but the exact wallet mutation is visible.");
                }
                return recoveryResult(prepared, bankBefore, mutation.observedBalance(),
                        "Economy rejected the transfer with an unexpected wallet balance: " + mutation.error());
            }

            // A reported success is trusted only when the observed wallet equals the expected
            // value. Anything else means the wallet moved by a different amount, so it is handed
            // to recovery.
            if (!equal(mutation.observedBalance(), walletExpected)) {
                return recoveryResult(prepared, bankBefore, mutation.observedBalance(),
                        "Economy reported success but the observed wallet balance did not match the prepared transfer.");
            }
            return applyBankAfterWallet(prepared, mutation.observedBalance(), "");
        } finally {
            lock.unlock();
        }
    }

    /**
     * The gateway threw, so the wallet is read again to learn whether the change happened. It is
     * then handled like a failure result, by comparing the reading with the after value and the
     * before value.
     */
    private BankTransferResult reconcileWalletException(TransferJournalEntry prepared, RuntimeException exception) {
        BigDecimal observed;
        try {
            observed = walletGateway.balance(prepared.playerId());
        } catch (RuntimeException balanceException) {
            // The journal is left in PREPARED here rather than flagged, so a later automatic pass
            // can still resolve it once the wallet is readable.
            return result(BankTransferStatus.RECOVERY_REQUIRED, prepared.transactionId(), prepared.amount(),
                    prepared.bankBefore(), null,
                    "Wallet mutation threw and current wallet state cannot be verified: " + message(exception));
        }

        if (equal(observed, prepared.walletAfterExpected())) {
            return applyBankAfterWallet(prepared, observed,
                    "Wallet mutation threw, but the exact expected wallet state was verified.");
        }
        if (equal(observed, prepared.walletBefore())) {
            try {
                repository.deleteJournal(prepared.transactionId());
            } catch (RuntimeException storageException) {
                return recoveryResult(prepared, prepared.bankBefore(), observed,
                        "Wallet mutation failed cleanly, but journal cleanup failed: " + message(storageException));
            }
            return result(BankTransferStatus.ECONOMY_REJECTED, prepared.transactionId(), prepared.amount(),
                    prepared.bankBefore(), observed, message(exception));
        }
        return recoveryResult(prepared, prepared.bankBefore(), observed,
                "Wallet mutation threw with ambiguous wallet state: " + message(exception));
    }

    /**
     * Carries a transfer whose wallet change is confirmed through the bank writes. If the
     * WALLET_APPLIED save fails, the journal stays PREPARED, which recovery accepts with the
     * wallet at its after value. If the combined save fails, the journal stays WALLET_APPLIED.
     * Neither case flags the entry, so automatic recovery can still finish it.
     */
    private BankTransferResult applyBankAfterWallet(TransferJournalEntry prepared, BigDecimal observedWallet,
                                                    String transferDetail) {
        long now = clock.millis();
        TransferJournalEntry walletApplied = prepared.withState(TransferState.WALLET_APPLIED,
                transferDetail, now);
        try {
            repository.saveJournal(walletApplied);
        } catch (RuntimeException exception) {
            return result(BankTransferStatus.RECOVERY_REQUIRED, prepared.transactionId(), prepared.amount(),
                    prepared.bankBefore(), observedWallet,
                    "Wallet changed, but WALLET_APPLIED could not be persisted: " + message(exception));
        }

        // The bank balance written is the journal's precomputed after value, not a fresh sum, so
        // recovery and this path write the same number.
        BankAccount updatedAccount = new BankAccount(prepared.playerId(), prepared.playerName(),
                prepared.bankAfter(), now);
        BankTransaction transaction = transactionFor(prepared, now, false);
        TransferJournalEntry bankApplied = walletApplied.withState(TransferState.BANK_APPLIED,
                transferDetail, now);
        try {
            repository.saveAccountTransactionAndJournal(updatedAccount, transaction, bankApplied);
        } catch (RuntimeException exception) {
            return result(BankTransferStatus.RECOVERY_REQUIRED, prepared.transactionId(), prepared.amount(),
                    prepared.bankBefore(), observedWallet,
                    "Wallet changed, but bank persistence failed: " + message(exception));
        }

        boolean finalized = finalizeCommitted(bankApplied);
        // Bank and wallet are both applied by now, so the reported bank balance is the after value
        // even when only finalization failed.
        return result(finalized ? BankTransferStatus.SUCCESS : BankTransferStatus.RECOVERY_REQUIRED,
                prepared.transactionId(), prepared.amount(), prepared.bankAfter(), observedWallet,
                finalized ? transferDetail : "Balances were applied, but transfer finalization requires recovery.");
    }

    /**
     * Caller must hold the entry's player lock. Works as a decision table over the journal state
     * and the current evidence. Only COMMITTED, PREPARED, WALLET_APPLIED and BANK_APPLIED can be
     * resolved automatically; flagged entries wait for staff review.
     */
    private RecoveryOutcome recoverLocked(TransferJournalEntry entry) {
        if (entry.state() == TransferState.COMMITTED) {
            try {
                repository.deleteJournal(entry.transactionId());
                return RecoveryOutcome.COMPLETED;
            } catch (RuntimeException exception) {
                return RecoveryOutcome.REQUIRED;
            }
        }
        if (entry.state() == TransferState.RECOVERY_REQUIRED) {
            return RecoveryOutcome.REQUIRED;
        }

        // Current balances are compared, so any other change to this player's bank or wallet since
        // the journal was written leaves no match, and the entry is flagged.
        BankAccount account = repository.account(entry.playerId(), entry.playerName());
        BigDecimal wallet;
        try {
            wallet = walletGateway.balance(entry.playerId());
        } catch (RuntimeException exception) {
            markRecoveryRequired(entry, "Wallet balance could not be read during recovery: " + message(exception));
            return RecoveryOutcome.REQUIRED;
        }

        boolean bankIsBefore = equal(account.balance(), entry.bankBefore());
        boolean bankIsAfter = equal(account.balance(), entry.bankAfter());
        boolean walletIsBefore = equal(wallet, entry.walletBefore());
        boolean walletIsAfter = equal(wallet, entry.walletAfterExpected());

        // Only a PREPARED entry may be abandoned. In a later state the wallet was already
        // confirmed as moved, so before-values there would be unexplained.
        if (entry.state() == TransferState.PREPARED && bankIsBefore && walletIsBefore) {
            try {
                repository.deleteJournal(entry.transactionId());
                return RecoveryOutcome.ABANDONED;
            } catch (RuntimeException exception) {
                return RecoveryOutcome.REQUIRED;
            }
        }

        // Wallet at its after value, bank still before, and no transaction yet: the wallet changed
        // but the bank write never landed.
        if ((entry.state() == TransferState.PREPARED || entry.state() == TransferState.WALLET_APPLIED)
                && bankIsBefore && walletIsAfter && repository.findTransaction(entry.transactionId()).isEmpty()) {
            return recoverBankSide(entry) ? RecoveryOutcome.COMPLETED : RecoveryOutcome.REQUIRED;
        }

        // Both balances moved and the transaction exists. Only commit and delete remain.
        // WALLET_APPLIED is accepted too when the balances and record already show the bank write.
        if ((entry.state() == TransferState.BANK_APPLIED || entry.state() == TransferState.WALLET_APPLIED)
                && bankIsAfter && walletIsAfter && repository.findTransaction(entry.transactionId()).isPresent()) {
            return finalizeCommitted(entry) ? RecoveryOutcome.COMPLETED : RecoveryOutcome.REQUIRED;
        }

        markRecoveryRequired(entry, "Stored bank/wallet evidence does not uniquely match a safe automatic recovery path.");
        return RecoveryOutcome.REQUIRED;
    }

    /**
     * Writes the journal's bank after value and a transaction marked as recovered, then finalizes.
     * If finalization fails, the journal is left at BANK_APPLIED, which the both-moved path later
     * accepts.
     */
    private boolean recoverBankSide(TransferJournalEntry entry) {
        long now = clock.millis();
        BankAccount recoveredAccount = new BankAccount(entry.playerId(), entry.playerName(),
                entry.bankAfter(), now);
        BankTransaction recoveredTransaction = transactionFor(entry, now, true);
        TransferJournalEntry bankApplied = entry.withState(TransferState.BANK_APPLIED,
                "Recovered from durable transfer journal.", now);
        try {
            repository.saveAccountTransactionAndJournal(recoveredAccount, recoveredTransaction, bankApplied);
            return finalizeCommitted(bankApplied);
        } catch (RuntimeException exception) {
            // The original entry is flagged, not the BANK_APPLIED copy, because the combined save
            // did not succeed.
            markRecoveryRequired(entry, "Automatic bank-side recovery failed: " + message(exception));
            return false;
        }
    }

    /**
     * Two steps: persist COMMITTED, then delete. If the first fails, the entry keeps its earlier
     * state and false is returned. Once COMMITTED is stored, the transfer counts as done, because
     * committed entries block nothing and the sweep deletes them.
     */
    private boolean finalizeCommitted(TransferJournalEntry entry) {
        TransferJournalEntry committed = entry.withState(TransferState.COMMITTED, entry.detail(), clock.millis());
        try {
            repository.saveJournal(committed);
        } catch (RuntimeException exception) {
            return false;
        }
        try {
            repository.deleteJournal(committed.transactionId());
        } catch (RuntimeException ignored) {
            // The committed journal entry remains and is cleared by a later recovery pass.
        }
        return true;
    }

    private BankTransferResult recoveryResult(TransferJournalEntry entry, BigDecimal bankBalance,
                                              BigDecimal walletBalance, String reason) {
        // The journal is flagged before the result is built, so the stored reason and the returned
        // detail are the same text.
        markRecoveryRequired(entry, reason);
        return result(BankTransferStatus.RECOVERY_REQUIRED, entry.transactionId(), entry.amount(),
                bankBalance, walletBalance, reason);
    }

    /**
     * The reason replaces the entry's detail and the timestamp is refreshed, so recoveryEntries
     * and inspectRecovery show why staff review is needed.
     */
    private void markRecoveryRequired(TransferJournalEntry entry, String reason) {
        try {
            repository.saveJournal(entry.withState(TransferState.RECOVERY_REQUIRED, reason, clock.millis()));
        } catch (RuntimeException ignored) {
            // Best effort; the journal entry keeps its previous state.
        }
    }

    /**
     * Linear scan of every journal entry; a null id returns null instead of throwing.
     */
    private TransferJournalEntry findJournal(UUID transactionId) {
        if (transactionId == null) {
            return null;
        }
        return repository.journalEntries().stream()
                .filter(entry -> entry.transactionId().equals(transactionId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Turns an automatic outcome into a staff-facing status. REQUIRED maps to STILL_REQUIRED with
     * a generic message, since the specific reason is already stored on the entry.
     */
    private static RecoveryReviewResult recoveryReviewResult(RecoveryOutcome outcome) {
        return switch (outcome) {
            case COMPLETED -> new RecoveryReviewResult(RecoveryReviewStatus.COMPLETED,
                    "Recovery completed safely.");
            case ABANDONED -> new RecoveryReviewResult(RecoveryReviewStatus.ABANDONED,
                    "No transfer movement was present; the stale journal was cleared.");
            case REQUIRED -> new RecoveryReviewResult(RecoveryReviewStatus.STILL_REQUIRED,
                    "The recovery record still requires staff review.");
        };
    }

    /**
     * Returns the first non-committed entry for the player in repository order. Committed
     * leftovers from a failed delete do not block.
     */
    private TransferJournalEntry blockingJournal(UUID playerId) {
        return repository.journalEntries().stream()
                .filter(entry -> entry.playerId().equals(playerId))
                .filter(entry -> entry.state() != TransferState.COMMITTED)
                .findFirst()
                .orElse(null);
    }

    /**
     * The journal's transaction id is reused as the bank transaction id. That is how
     * findTransaction shows during recovery whether the bank side was written. Transfers are
     * always recorded with actor PLAYER.
     */
    private BankTransaction transactionFor(TransferJournalEntry entry, long timestamp, boolean recovered) {
        return new BankTransaction(entry.transactionId(), entry.playerId(), entry.playerName(),
                entry.direction() == TransferDirection.DEPOSIT
                        ? BankTransactionType.DEPOSIT : BankTransactionType.WITHDRAW,
                entry.amount(), entry.bankBefore(), entry.bankAfter(), "PLAYER",
                recovered ? "Recovered transfer journal" : "", timestamp);
    }

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so threads racing for a new player get the
     * same lock object.
     */
    private ReentrantLock lock(UUID playerId) {
        return locks.computeIfAbsent(playerId, ignored -> new ReentrantLock());
    }

    /**
     * Used only to fill in a reported value; an unreadable wallet is reported as null instead of
     * failing the call.
     */
    private BigDecimal safeWalletBalance(UUID playerId) {
        try {
            return walletGateway.balance(playerId);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 match. A null on either side never matches, so an
     * unread value can never count as evidence.
     */
    private static boolean equal(BigDecimal left, BigDecimal right) {
        return left != null && right != null && left.compareTo(right) == 0;
    }

    /**
     * Falls back to the exception's simple class name when there is no usable message, for example
     * a NullPointerException with no message gives "NullPointerException".
     */
    private static String message(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    private static BankAdminResult adminResult(BankAdminStatus status, BigDecimal before,
                                               BigDecimal after, String detail) {
        return new BankAdminResult(status, before, after, detail);
    }

    private static BankTransferResult result(BankTransferStatus status, UUID transactionId,
                                             BigDecimal amount, BigDecimal bankBalance,
                                             BigDecimal walletBalance, String detail) {
        return new BankTransferResult(status, transactionId, amount, bankBalance, walletBalance, detail);
    }

    /**
     * Chooses both the normalization rule and the transaction type recorded for a staff edit.
     */
    private enum AdminOperation {
        SET,
        ADD,
        REMOVE
    }

    /**
     * Internal result of one automatic recovery attempt, counted by the sweep and turned into a
     * review status for staff.
     */
    private enum RecoveryOutcome {
        COMPLETED,
        ABANDONED,
        REQUIRED
    }
}
