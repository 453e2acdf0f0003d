/*
 * Immutable quarantine entry holding an id, source path, reason, raw value and timestamp.
 */
package com.fenrorel.bank.storage;

import java.util.Objects;
import java.util.UUID;

public record QuarantinedRecord(UUID quarantineId,
                                String sourcePath,
                                String reason,
                                String rawValue,
                                long quarantinedAt) {

    public QuarantinedRecord {
        Objects.requireNonNull(quarantineId, "quarantineId");
        // Null text fields become empty strings; the id must be non-null and quarantinedAt
        // non-negative, so zero is accepted.
        sourcePath = sourcePath == null ? "" : sourcePath;
        reason = reason == null ? "" : reason;
        rawValue = rawValue == null ? "" : rawValue;
        if (quarantinedAt < 0L) {
            throw new IllegalArgumentException("quarantinedAt cannot be negative");
        }
    }
}
