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

    BankAccount account(UUID playerId, String lastSeenName);

    Optional<BankAccount> findAccount(UUID accountId);

    Optional<BankTransaction> findTransaction(UUID transactionId);

    void saveAccount(BankAccount account);

    void saveAccountAndTransaction(BankAccount account, BankTransaction transaction);

    void saveJournal(TransferJournalEntry entry);

    void saveAccountTransactionAndJournal(BankAccount account,
                                          BankTransaction transaction,
                                          TransferJournalEntry entry);

    void deleteJournal(UUID transferId);

    List<TransferJournalEntry> journalEntries();

    List<BankTransaction> history(UUID accountId, int limit);

    int historyCount(UUID accountId);

    Collection<BankAccount> accounts();

    List<QuarantinedRecord> quarantinedRecords();

    void flush();
}
