/*
 * Names the two supported storage back ends and parses them from text, ignoring case.
 */
package com.jp.economy.storage;

public enum StorageType {
    SQLITE,
    MYSQL;

    /**
     * Falls back to SQLITE for null or unknown text; parse returns null for those instead.
     */
    public static StorageType from(String value) {
        StorageType parsed = parse(value);
        return parsed == null ? SQLITE : parsed;
    }

    public static StorageType parse(String value) {
        if (value == null) {
            return null;
        }
        for (StorageType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
