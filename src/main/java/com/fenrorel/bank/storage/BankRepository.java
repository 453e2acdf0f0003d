/*
 * Declares storage operations for bank accounts, their transactions, transfer journal entries and
 * quarantined records. It includes combined save methods that persist an account together with its
 * transaction, and optionally a journal entry, in a single call.
 */
package com.fenrorel.bank.storage;

import com.fenrorel.bank.domain.BankAccount;
import com.fenrorel.bank.domain.BankTransaction;
import com.fenrorel.bank.transfer.TransferJournalEntry;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface BankRepository {

    void load();

    /**
     * Unlike findAccount, this returns a BankAccount directly rather than an Optional, and it also
     * takes the player's last known name.
     */
    BankAccount account(UUID playerId, String lastKnownName);

    Optional<BankAccount> findAccount(UUID playerId);

    Optional<BankTransaction> findTransaction(UUID transactionId);

    void saveAccount(BankAccount account);

    void saveAccountAndTransaction(BankAccount account, BankTransaction transaction);

    void saveJournal(TransferJournalEntry entry);

    void saveAccountTransactionAndJournal(BankAccount account,
                                          BankTransaction transaction,
                                          TransferJournalEntry entry);

    void deleteJournal(UUID transactionId);

    List<TransferJournalEntry> journalEntries();

    /**
     * Returns at most the given number of entries; historyCount reports the full total.
     */
    List<BankTransaction> history(UUID playerId, int limit);

    int historyCount(UUID playerId);

    Collection<BankAccount> accounts();

    List<QuarantinedRecord> quarantinedRecords();

    void flush();
}
