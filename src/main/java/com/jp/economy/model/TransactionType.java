/*
 * The kinds of transaction the log records; a row stores the constant's name.
 */
package com.jp.economy.model;

public enum TransactionType {
    PAY,
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    PLUGIN_DEPOSIT,
    PLUGIN_WITHDRAW,
    BANKNOTE_WITHDRAW,
    BANKNOTE_REDEEM;

    /** The type with this name, or null for a name this version does not know. */
    public static TransactionType parse(String name) {
        for (TransactionType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
