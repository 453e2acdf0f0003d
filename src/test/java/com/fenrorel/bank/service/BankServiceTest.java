/*
 * Tests BankService directly against a YamlBankRepository in a temporary directory and a scripted
 * wallet. Each test's mutation lambda decides what the economy reports and whether the balance
 * really changes. The service is expected to judge a wallet change by the balance it reads back,
 * not by the success flag or an exception, and to journal only changes that happened. It must also
 * lock an account whose wallet matches neither side of a transfer until start-up recovery or a
 * staff review settles it.
 */
package com.fenrorel.bank.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrorel.bank.domain.MoneyRules;
import com.fenrorel.bank.economy.WalletGateway;
import com.fenrorel.bank.economy.WalletMutationResult;
import com.fenrorel.bank.storage.YamlBankRepository;
import com.fenrorel.bank.transfer.TransferDirection;
import com.fenrorel.bank.transfer.TransferJournalEntry;
import com.fenrorel.bank.transfer.TransferState;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BankServiceTest {
    private static final UUID PLAYER = UUID.randomUUID();
    /**
     * Scale 2 matters because BigDecimal equals compares scale and the service returns balances at
     * the two places of the rules.
     */
    private static final BigDecimal TEN = new BigDecimal("10.00");

    @TempDir
    Path directory;
    private final MoneyRules rules = new MoneyRules(2);
    private final Wallet wallet = new Wallet();
    private YamlBankRepository repository;
    private BankService bank;

    @BeforeEach
    void open() {
        // A fresh repository and service are built for each test. Tests that build a second
        // service reuse this repository, so bank sees that service's results.
        repository = new YamlBankRepository(directory.resolve("bank-data.yml"), rules, 3);
        bank = new BankService(repository, wallet, rules);
    }

    @Test
    void aRejectedWalletChangeLeavesNothingBehindUnlessTheChangeIsVisible() {
        // A bank deposit withdraws from the wallet, so the mutation receives -10. Here the balance
        // stays at 100, so the result is ECONOMY_REJECTED with the given detail and no journal is
        // left behind.
        wallet.mutation = (self, delta) -> new WalletMutationResult(false, self.balance, "Insufficient funds");
        BankTransferResult rejected = bank.deposit(PLAYER, "Steve", TEN);
        assertEquals(BankTransferStatus.ECONOMY_REJECTED, rejected.status());
        assertEquals("Insufficient funds", rejected.detail());
        assertTrue(repository.journalEntries().isEmpty());

        // The flag says failure but the balance really drops by 10, so the deposit counts as done
        // and the bank holds 10.
        wallet.mutation = (self, delta) -> new WalletMutationResult(false, self.balance = self.balance.add(delta), "late");
        assertEquals(BankTransferStatus.SUCCESS, bank.deposit(PLAYER, "Steve", TEN).status());
        assertEquals(TEN, bank.account(PLAYER, "Steve").balance());
    }

    @Test
    void aThrowingWalletIsJudgedByTheBalanceReadAfterwards() {
        wallet.mutation = (self, delta) -> {
            throw new IllegalStateException("economy down");
        };
        assertEquals(BankTransferStatus.ECONOMY_REJECTED, bank.deposit(PLAYER, "Steve", TEN).status());
        assertTrue(repository.journalEntries().isEmpty());

        // The exception is thrown after the balance moved to 90. The read-back balance proves the
        // change, and one history entry is written.
        wallet.mutation = (self, delta) -> {
            self.balance = self.balance.add(delta);
            throw new IllegalStateException("timeout after commit");
        };
        assertEquals(BankTransferStatus.SUCCESS, bank.deposit(PLAYER, "Steve", TEN).status());
        assertEquals(new BigDecimal("90.00"), wallet.balance);
        assertEquals(1, repository.historyCount(PLAYER));
    }

    @Test
    void anUnexpectedWalletBalanceLocksTheAccountForReview() {
        // The wallet ends at 91 instead of the expected 90, so neither the before nor the after
        // balance is proven. The journal stays in RECOVERY_REQUIRED and the bank stays at 0.00.
        // Later transfers and staff edits are refused, and a review keeps the record.
        wallet.mutation = (self, delta) -> new WalletMutationResult(true, self.balance = self.balance.add(delta).add(BigDecimal.ONE), "");
        BankTransferResult result = bank.deposit(PLAYER, "Steve", TEN);
        assertEquals(BankTransferStatus.RECOVERY_REQUIRED, result.status());
        assertEquals(TransferState.RECOVERY_REQUIRED, repository.journalEntries().get(0).state());
        assertEquals(BigDecimal.ZERO.setScale(2), bank.account(PLAYER, "Steve").balance());
        assertEquals(BankTransferStatus.RECOVERY_REQUIRED, bank.deposit(PLAYER, "Steve", TEN).status());
        assertEquals(BankAdminStatus.RECOVERY_REQUIRED, bank.adminAddBalance(PLAYER, "Steve", TEN, "staff").status());
        assertEquals(RecoveryReviewStatus.STILL_REQUIRED,
                bank.reviewRecovery(repository.journalEntries().get(0).transactionId()).status());
    }

    @Test
    void theStartCompletesAbandonsOrFlagsEachPendingJournal() {
        // One journal per outcome. The moved player's wallet reads 90, the expected after value,
        // so recovery completes that transfer. The untouched one reads 100, the before value, so
        // it is abandoned. The test player's reads 42, so it is flagged. The summary therefore
        // counts three journals and one of each outcome.
        UUID moved = journal(TransferState.WALLET_APPLIED, UUID.randomUUID());
        UUID untouched = journal(TransferState.PREPARED, UUID.randomUUID());
        journal(TransferState.PREPARED, PLAYER);
        RecoverySummary summary = new BankService(repository, new Wallet() {
            @Override
            public BigDecimal balance(UUID playerId) {
                return playerId.equals(moved) ? new BigDecimal("90.00") : playerId.equals(untouched) ? new BigDecimal("100.00")
                        : new BigDecimal("42.00");
            }
        }, rules).recoverPendingTransfers();
        assertEquals(new RecoverySummary(3, 1, 1, 1), summary);
        assertEquals(TEN, bank.account(moved, "").balance());
        assertEquals(1, repository.historyCount(moved));
        assertEquals(1, bank.recoveryEntries().size());
        assertEquals(PLAYER, bank.recoveryEntries().get(0).playerId());
    }

    @Test
    void aReviewCompletesAbandonsOrKeepsTheRecord() {
        journal(TransferState.RECOVERY_REQUIRED, PLAYER);
        UUID id = repository.journalEntries().get(0).transactionId();
        // 95 matches neither 100 nor 90, so the review keeps the record. At 90 it completes,
        // credits 10 and removes the record, so a second review of the same id finds nothing.
        wallet.balance = new BigDecimal("95.00");
        assertEquals(RecoveryReviewStatus.STILL_REQUIRED, bank.reviewRecovery(id).status());
        assertTrue(bank.inspectRecovery(id).entry().detail().startsWith("Evidence is still ambiguous."));
        wallet.balance = new BigDecimal("90.00");
        assertEquals(RecoveryReviewStatus.COMPLETED, bank.reviewRecovery(id).status());
        assertEquals(TEN, bank.account(PLAYER, "Steve").balance());
        assertEquals(RecoveryReviewStatus.NOT_FOUND, bank.reviewRecovery(id).status());

        journal(TransferState.RECOVERY_REQUIRED, UUID.randomUUID());
        // A wallet still at 100 proves nothing moved, so the second record is abandoned and the
        // queue empties.
        wallet.balance = new BigDecimal("100.00");
        assertEquals(RecoveryReviewStatus.ABANDONED,
                bank.reviewRecovery(repository.journalEntries().get(0).transactionId()).status());
        assertTrue(bank.recoveryEntries().isEmpty());
    }

    /** A deposit of 10 from a wallet of 100 into an empty bank, stopped in the given state. */
    private UUID journal(TransferState state, UUID player) {
        // Returns the player id rather than the random transaction id, because the recovery test
        // keys its wallet balances on players.
        repository.saveJournal(new TransferJournalEntry(UUID.randomUUID(), player, "Steve", TransferDirection.DEPOSIT,
                TEN, BigDecimal.ZERO, TEN, new BigDecimal("100"), new BigDecimal("90"), state, "", 1L, 1L));
        return player;
    }

    private static class Wallet implements WalletGateway {
        BigDecimal balance = new BigDecimal("100.00");
        /**
         * By default the wallet applies the delta and reports success with the new balance.
         */
        Mutation mutation = (self, delta) -> new WalletMutationResult(true, self.balance = self.balance.add(delta), "");

        @Override
        public BigDecimal balance(UUID playerId) {
            return balance;
        }

        @Override
        public WalletMutationResult withdraw(UUID playerId, BigDecimal amount) {
            return mutation.apply(this, amount.negate());
        }

        @Override
        public WalletMutationResult deposit(UUID playerId, BigDecimal amount) {
            return mutation.apply(this, amount);
        }

        @Override
        public String providerName() {
            return "Test";
        }
    }

    private interface Mutation {
        WalletMutationResult apply(Wallet wallet, BigDecimal delta);
    }
}
