/*
 * Pairs a recovery review status with detail text that is never null.
 */
package com.fenrorel.bank.service;

public record RecoveryReviewResult(RecoveryReviewStatus status, String detail) {
    public RecoveryReviewResult {
        detail = detail == null ? "" : detail;
    }
}
