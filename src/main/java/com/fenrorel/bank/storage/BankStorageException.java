/*
 * Unchecked storage-failure exception built from a message, optionally with its underlying cause.
 */
package com.fenrorel.bank.storage;

public final class BankStorageException extends RuntimeException {

    public BankStorageException(String message) {
        super(message);
    }

    public BankStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
