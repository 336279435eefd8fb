/*
 * One row of the transaction log: when, what kind, who sent and who received (either may be
 * null), the amount in money units, an optional note, and the extra currency's id, or null for
 * the base currency.
 */
package com.jp.economy.model;

import java.util.UUID;

public record TransactionRecord(long time, TransactionType type, UUID source, String sourceName,
                                UUID target, String targetName, long amount, String note,
                                String currency) {

    /** A record in the base currency. */
    public TransactionRecord(long time, TransactionType type, UUID source, String sourceName,
                             UUID target, String targetName, long amount, String note) {
        this(time, type, source, sourceName, target, targetName, amount, note, null);
    }
}
