package com.fenrorel.bank.service;

/** Counts from one recovery pass over the transfer journal. */
public record RecoverySummary(int inspected, int completed, int abandonedPrepared, int recoveryRequired) {}
