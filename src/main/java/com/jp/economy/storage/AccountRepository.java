/*
 * Stores economy data in SQL tables: player accounts with a main balance, extra per-currency
 * balances, a transaction log and banknotes. Every method borrows its own connection from the
 * DatabaseManager and closes it before returning, so no connection or transaction spans two calls.
 * initialize must run before any other method, since it creates the tables and indexes the rest
 * query. Only the dialect flag set in the constructor decides between MySQL and SQLite syntax for
 * auto-increment keys, index creation and insert-if-absent statements.
 */
package com.jp.economy.storage;

import com.jp.economy.model.Account;
import com.jp.economy.model.TopEntry;
import com.jp.economy.model.TransactionRecord;
import com.jp.economy.model.TransactionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountRepository {

    private final DatabaseManager database;
    /**
     * Full table names, built once as the configured prefix followed by a fixed suffix, e.g. a
     * prefix "eco_" gives "eco_accounts".
     */
    private final String accounts;
    private final String transactions;
    private final String banknotes;
    private final String currencies;
    /**
     * Fixed at construction from the manager's storage type; it selects the SQL dialect for
     * auto-increment columns, index creation and ignored duplicate inserts.
     */
    private final boolean mysql;

    public AccountRepository(DatabaseManager database, String tablePrefix) {
        this.database = database;
        this.accounts = tablePrefix + "accounts";
        this.transactions = tablePrefix + "transactions";
        this.banknotes = tablePrefix + "banknotes";
        this.currencies = tablePrefix + "currencies";
        this.mysql = database.getStorageType() == StorageType.MYSQL;
    }

    public void initialize() {
        // MySQL and SQLite spell an auto-increment primary key differently, so the id column type
        // is chosen per dialect.
        String autoId = mysql
                ? "BIGINT PRIMARY KEY AUTO_INCREMENT"
                : "INTEGER PRIMARY KEY AUTOINCREMENT";

        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + accounts + " ("
                    + "uuid VARCHAR(36) PRIMARY KEY, "
                    + "name VARCHAR(16) NOT NULL, "
                    + "balance BIGINT NOT NULL DEFAULT 0, "
                    + "accept_payments INTEGER NOT NULL DEFAULT 1, "
                    + "updated BIGINT NOT NULL DEFAULT 0)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + transactions + " ("
                    + "id " + autoId + ", "
                    + "time BIGINT NOT NULL, "
                    + "type VARCHAR(24) NOT NULL, "
                    + "source VARCHAR(36), "
                    + "source_name VARCHAR(16), "
                    + "target VARCHAR(36), "
                    + "target_name VARCHAR(16), "
                    + "amount BIGINT NOT NULL, "
                    + "note VARCHAR(100))");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + banknotes + " ("
                    + "id VARCHAR(36) PRIMARY KEY, "
                    + "amount BIGINT NOT NULL, "
                    + "issuer VARCHAR(36), "
                    + "created BIGINT NOT NULL, "
                    + "redeemed_by VARCHAR(36), "
                    + "redeemed_at BIGINT)");

            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + currencies + " ("
                    + "uuid VARCHAR(36) NOT NULL, "
                    + "currency VARCHAR(32) NOT NULL, "
                    + "balance BIGINT NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (uuid, currency))");

            // Adds the currency column to transaction tables created without it; on later starts
            // the column already exists, the statement fails and the failure is ignored so startup
            // continues.
            try {
                statement.executeUpdate("ALTER TABLE " + transactions + " ADD COLUMN currency VARCHAR(32)");
            } catch (SQLException alreadyExists) {
                // the column is already present
            }

            // Indexes are created after all tables exist; the currency index leads with currency
            // so topCurrency can filter by currency and order by balance.
            createIndex(statement, "idx_" + accounts + "_balance", accounts, "balance");
            createIndex(statement, "idx_" + currencies + "_balance", currencies, "currency, balance");
            createIndex(statement, "idx_" + transactions + "_source", transactions, "source");
            createIndex(statement, "idx_" + transactions + "_target", transactions, "target");
            createIndex(statement, "idx_" + transactions + "_time", transactions, "time");

        } catch (SQLException exception) {
            // Any table failure aborts startup with an unchecked exception instead of leaving the
            // repository half set up.
            throw new IllegalStateException("Could not create the economy tables", exception);
        }
    }

    /**
     * On MySQL a plain CREATE INDEX is issued and any failure is taken as the index already
     * existing; SQLite uses IF NOT EXISTS, so a failure there is thrown to initialize.
     */
    private void createIndex(Statement statement, String name, String table, String column) throws SQLException {
        if (mysql) {
            try {
                statement.executeUpdate("CREATE INDEX " + name + " ON " + table + " (" + column + ")");
            } catch (SQLException alreadyExists) {
                // the index is already present
            }
        } else {
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column + ")");
        }
    }

    /**
     * Reads every account row into memory; a database error becomes an IllegalStateException
     * rather than a checked exception.
     */
    public List<Account> loadAll() {
        List<Account> result = new ArrayList<>();
        String sql = "SELECT uuid, name, balance, accept_payments FROM " + accounts;
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                result.add(read(rows));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load accounts", exception);
        }
        return result;
    }

    public Account find(UUID uuid) throws SQLException {
        String sql = "SELECT uuid, name, balance, accept_payments FROM " + accounts + " WHERE uuid = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                // Returns null when no row has this uuid.
                return rows.next() ? read(rows) : null;
            }
        }
    }

    /**
     * Matches case-insensitively: the stored name is lower-cased in SQL and the argument with the
     * root locale. If several accounts share the name, the one with the newest updated time wins,
     * and only balance changes set that time.
     */
    public Account findByName(String name) throws SQLException {
        String sql = "SELECT uuid, name, balance, accept_payments FROM " + accounts
                + " WHERE LOWER(name) = ? ORDER BY updated DESC";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name.toLowerCase(Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? read(rows) : null;
            }
        }
    }

    /**
     * Maps one row to an Account; accept_payments is stored as an integer, and any nonzero value
     * reads as true.
     */
    private Account read(ResultSet rows) throws SQLException {
        return new Account(UUID.fromString(rows.getString("uuid")), rows.getString("name"),
                rows.getLong("balance"), rows.getInt("accept_payments") != 0);
    }

    /**
     * Writes a new account with the current time as updated; if the uuid already exists the insert
     * is ignored and the stored row stays unchanged, with no error.
     */
    public void insert(Account account) throws SQLException {
        String sql = (mysql ? "INSERT IGNORE INTO " : "INSERT OR IGNORE INTO ") + accounts
                + " (uuid, name, balance, accept_payments, updated) VALUES (?, ?, ?, ?, ?)";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, account.uuid().toString());
            statement.setString(2, account.name());
            statement.setLong(3, account.balance());
            statement.setInt(4, account.acceptPayments() ? 1 : 0);
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /**
     * Adds delta in SQL, so concurrent calls each apply their change to the stored value; a
     * negative delta subtracts. A missing uuid updates nothing, silently.
     */
    public void addBalance(UUID uuid, long delta) throws SQLException {
        update("UPDATE " + accounts + " SET balance = balance + ?, updated = ? WHERE uuid = ?", delta, uuid);
    }

    /**
     * Overwrites the balance outright, unlike addBalance.
     */
    public void setBalance(UUID uuid, long balance) throws SQLException {
        update("UPDATE " + accounts + " SET balance = ?, updated = ? WHERE uuid = ?", balance, uuid);
    }

    /**
     * Binds the value, the current time and the uuid in that order, so both SQL strings passed
     * here must place their three placeholders in that order.
     */
    private void update(String sql, long value, UUID uuid) throws SQLException {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, value);
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Leaves updated untouched, so renaming does not change which account findByName picks among
     * equal names.
     */
    public void setName(UUID uuid, String name) throws SQLException {
        String sql = "UPDATE " + accounts + " SET name = ? WHERE uuid = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, name);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        }
    }

    public void setAcceptPayments(UUID uuid, boolean accept) throws SQLException {
        String sql = "UPDATE " + accounts + " SET accept_payments = ? WHERE uuid = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, accept ? 1 : 0);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Fetches limit plus the number of excluded names, so that after skipping excluded players up
     * to limit entries can remain. Example: limit 10 with 2 excluded fetches 12 rows; if both
     * excluded players are among them, the other 10 are returned with ranks 1 to 10.
     */
    public List<TopEntry> top(int limit, List<String> excludedNames) throws SQLException {
        List<TopEntry> result = new ArrayList<>();
        String sql = "SELECT uuid, name, balance FROM " + accounts + " ORDER BY balance DESC LIMIT ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, limit + excludedNames.size());
            try (ResultSet rows = statement.executeQuery()) {
                // The size check stops reading once limit entries are collected, even if more rows
                // were fetched.
                while (rows.next() && result.size() < limit) {
                    String name = rows.getString("name");
                    // The stored name is lower-cased before the lookup, so excludedNames must
                    // already hold lower-case names for the exclusion to match.
                    if (excludedNames.contains(name.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    // Ranks come from the list size, so they stay consecutive after skipped rows.
                    result.add(new TopEntry(result.size() + 1, UUID.fromString(rows.getString("uuid")),
                            name, rows.getLong("balance")));
                }
            }
        }
        return result;
    }

    /**
     * Appends one log row; the type is stored by its enum name, which history parses back.
     */
    public void log(TransactionRecord record) throws SQLException {
        String sql = "INSERT INTO " + transactions
                + " (time, type, source, source_name, target, target_name, amount, note, currency) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, record.time());
            statement.setString(2, record.type().name());
            // Source and target may be null, e.g. for system-made records, and are then stored as
            // SQL NULL.
            statement.setString(3, record.source() == null ? null : record.source().toString());
            statement.setString(4, record.sourceName());
            statement.setString(5, record.target() == null ? null : record.target().toString());
            statement.setString(6, record.targetName());
            statement.setLong(7, record.amount());
            // Notes longer than 100 characters are cut to fit the VARCHAR(100) column.
            statement.setString(8, record.note() == null ? null : truncate(record.note(), 100));
            statement.setString(9, record.currency());
            statement.executeUpdate();
        }
    }

    /**
     * Returns one page of the player's records, as sender or receiver, newest first; id breaks
     * ties between equal times, so paging order is stable. Example: offset 20, limit 10 gives the
     * 21st to 30th newest records.
     */
    public List<TransactionRecord> history(UUID uuid, int offset, int limit) throws SQLException {
        List<TransactionRecord> result = new ArrayList<>();
        String sql = "SELECT time, type, source, source_name, target, target_name, amount, note, currency FROM " + transactions
                + " WHERE source = ? OR target = ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, uuid.toString());
            statement.setInt(3, limit);
            statement.setInt(4, offset);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Rows whose type no longer parses are skipped, so a page may hold fewer than
                    // limit records even when more exist.
                    TransactionType type = TransactionType.parse(rows.getString("type"));
                    if (type == null) {
                        continue;
                    }
                    String source = rows.getString("source");
                    String target = rows.getString("target");
                    result.add(new TransactionRecord(rows.getLong("time"), type,
                            source == null ? null : UUID.fromString(source), rows.getString("source_name"),
                            target == null ? null : UUID.fromString(target), rows.getString("target_name"),
                            rows.getLong("amount"), rows.getString("note"), rows.getString("currency")));
                }
            }
        }
        return result;
    }

    /**
     * Deletes log rows with a time strictly before the cutoff and returns how many rows went.
     */
    public int purgeTransactions(long olderThan) throws SQLException {
        String sql = "DELETE FROM " + transactions + " WHERE time < ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, olderThan);
            return statement.executeUpdate();
        }
    }

    /**
     * Builds uuid to currency to balance from the whole table; the inner maps are
     * ConcurrentHashMaps, while the outer map is a plain HashMap.
     */
    public Map<UUID, Map<String, Long>> loadCurrencies() {
        Map<UUID, Map<String, Long>> result = new HashMap<>();
        String sql = "SELECT uuid, currency, balance FROM " + currencies;
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                result.computeIfAbsent(UUID.fromString(rows.getString("uuid")), id -> new ConcurrentHashMap<>())
                        .put(rows.getString("currency"), rows.getLong("balance"));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not load the extra currencies", exception);
        }
        return result;
    }

    /**
     * Returns an empty map when the player has no extra currency rows.
     */
    public Map<String, Long> findCurrencies(UUID uuid) throws SQLException {
        Map<String, Long> result = new HashMap<>();
        String sql = "SELECT currency, balance FROM " + currencies + " WHERE uuid = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.put(rows.getString("currency"), rows.getLong("balance"));
                }
            }
        }
        return result;
    }

    /**
     * Creates the player's row for a currency; an existing row for the same uuid and currency is
     * left as it is.
     */
    public void insertCurrency(UUID uuid, String currency, long units) throws SQLException {
        String sql = (mysql ? "INSERT IGNORE INTO " : "INSERT OR IGNORE INTO ") + currencies
                + " (uuid, currency, balance) VALUES (?, ?, ?)";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, currency);
            statement.setLong(3, units);
            statement.executeUpdate();
        }
    }

    /**
     * Changes only an existing row, so insertCurrency must have created it first; otherwise zero
     * rows match and nothing happens, with no error.
     */
    public void addCurrency(UUID uuid, String currency, long delta) throws SQLException {
        String sql = "UPDATE " + currencies + " SET balance = balance + ? WHERE uuid = ? AND currency = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, delta);
            statement.setString(2, uuid.toString());
            statement.setString(3, currency);
            statement.executeUpdate();
        }
    }

    /**
     * Like addCurrency it changes nothing when the row is absent.
     */
    public void setCurrency(UUID uuid, String currency, long units) throws SQLException {
        String sql = "UPDATE " + currencies + " SET balance = ? WHERE uuid = ? AND currency = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, units);
            statement.setString(2, uuid.toString());
            statement.setString(3, currency);
            statement.executeUpdate();
        }
    }

    /**
     * Same exclusion and ranking scheme as top, but the inner join takes names from the accounts
     * table, so currency rows with no matching account never appear.
     */
    public List<TopEntry> topCurrency(String currency, int limit, List<String> excludedNames) throws SQLException {
        List<TopEntry> result = new ArrayList<>();
        String sql = "SELECT c.uuid, a.name, c.balance FROM " + currencies + " c JOIN " + accounts
                + " a ON a.uuid = c.uuid WHERE c.currency = ? ORDER BY c.balance DESC LIMIT ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, currency);
            statement.setInt(2, limit + excludedNames.size());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next() && result.size() < limit) {
                    String name = rows.getString("name");
                    if (excludedNames.contains(name.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    result.add(new TopEntry(result.size() + 1, UUID.fromString(rows.getString("uuid")),
                            name, rows.getLong("balance")));
                }
            }
        }
        return result;
    }

    // banknotes

    public void createBanknote(String id, long amount, UUID issuer) throws SQLException {
        // Records a note as unredeemed; a duplicate id fails on the primary key and throws.
        String sql = "INSERT INTO " + banknotes + " (id, amount, issuer, created) VALUES (?, ?, ?, ?)";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            statement.setLong(2, amount);
            statement.setString(3, issuer == null ? null : issuer.toString());
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /** @return the amount of the note, or -1 when the note does not exist or was already redeemed. */
    public long redeemBanknote(String id, UUID player) throws SQLException {
        // Both statements share one connection. The update repeats the unredeemed condition, so if
        // two callers both pass the select, only the one whose update changes a row gets the
        // amount and the other gets -1.
        try (Connection connection = database.getConnection()) {
            long amount;
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT amount FROM " + banknotes + " WHERE id = ? AND redeemed_by IS NULL")) {
                select.setString(1, id);
                try (ResultSet rows = select.executeQuery()) {
                    if (!rows.next()) {
                        return -1;
                    }
                    amount = rows.getLong("amount");
                }
            }
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE " + banknotes + " SET redeemed_by = ?, redeemed_at = ? WHERE id = ? AND redeemed_by IS NULL")) {
                update.setString(1, player.toString());
                update.setLong(2, System.currentTimeMillis());
                update.setString(3, id);
                // Exactly one changed row means this call claimed the note.
                return update.executeUpdate() == 1 ? amount : -1;
            }
        }
    }

    /**
     * Clears the redemption so the note can be redeemed again, e.g. when crediting the amount
     * fails after redeemBanknote.
     */
    public void restoreBanknote(String id) throws SQLException {
        String sql = "UPDATE " + banknotes + " SET redeemed_by = NULL, redeemed_at = NULL WHERE id = ?";
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id);
            statement.executeUpdate();
        }
    }

    /**
     * Returns the value unchanged when it already fits, otherwise its first length characters.
     */
    private static String truncate(String value, int length) {
        return value.length() <= length ? value : value.substring(0, length);
    }
}
