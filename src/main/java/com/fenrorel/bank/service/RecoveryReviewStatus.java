/*
 * Four outcomes a RecoveryReviewResult status can take.
 */
package com.fenrorel.bank.service;

public enum RecoveryReviewStatus {
    COMPLETED,
    ABANDONED,
    STILL_REQUIRED,
    NOT_FOUND
}
