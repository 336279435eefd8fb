/*
 * Keeps every economy account in two concurrent maps, one by UUID and one by lower-cased name, and
 * changes balances in memory under a lock on the Account object. Every database write, read,
 * top-list refresh and change notification is queued on one daemon writer thread, so all of them
 * run in the order they were submitted. Callers must call start() before use and shutdown() last;
 * after shutdown, writes and notifications run directly on the calling thread. Each balance change
 * marks the account unsaved until its write has run, which lets a MySQL refresh skip accounts
 * whose own changes are still queued.
 */
package com.jp.economy.service;

import com.jp.economy.api.BalanceChangeEvent;
import com.jp.economy.config.Settings;
import com.jp.economy.model.Account;
import com.jp.economy.model.TopEntry;
import com.jp.economy.model.TransactionRecord;
import com.jp.economy.model.TransactionType;
import com.jp.economy.storage.AccountRepository;
import com.jp.economy.storage.StorageType;
import com.jp.economy.util.Money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds every account in memory and keeps them in step with the database.
 *
 * Balance changes are applied to memory and handed to a single writer thread, so
 * they never block the main thread and are written to the database in order.
 * All sums are exact-integer minor units.
 */
public final class AccountService {

    /** How many times a refresh is tried while the account still has unsaved changes. */
    private static final int REFRESH_ATTEMPTS = 5;

    /** Outcome of a balance change. */
    public record Result(boolean success, String errorKey, BigDecimal balance) {
        /**
         * Converts the minor-unit balance back to a BigDecimal, so callers never see raw units.
         */
        static Result ok(long balance) {
            return new Result(true, null, Money.fromUnits(balance));
        }

        /**
         * Carries the current balance even on failure, so callers can show what the account still
         * holds.
         */
        static Result fail(String errorKey, long balance) {
            return new Result(false, errorKey, Money.fromUnits(balance));
        }
    }

    /** A database write, run on the writer thread so writes stay in order. */
    private interface SqlTask {
        /**
         * Unlike Runnable, this may throw SQLException; runQuietly catches it and logs it.
         */
        void run() throws SQLException;
    }

    /** Returned by {@link #redeemBanknote} when the database could not be reached. */
    public static final long REDEEM_FAILED = -2;

    private final JavaPlugin plugin;
    private final Settings settings;
    private final AccountRepository repository;

    /**
     * The main cache, filled by start() from loadAll and later by getOrCreate and lookup; it is
     * the only place balances are read from.
     */
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Maps a lower-cased name to a UUID, so name lookups ignore case; account(String) resolves
     * through this map into accounts.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    /** One thread for all database writes so changes are saved in exactly the order they happened. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "JPEconomy-Writer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Replaced as a whole by refreshTopNow with an immutable copy; volatile lets other threads
     * read the new list without locking.
     */
    private volatile List<TopEntry> top = List.of();

    /**
     * Kept so restartTasks and shutdown can cancel the running timers before starting new ones or
     * stopping.
     */
    private BukkitTask topTask;
    private BukkitTask purgeTask;

    /**
     * Never null: onChange swaps a null listener for a no-op, so changed() can call it without
     * checking.
     */
    private Consumer<UUID> changeListener = uuid -> {};

    /** Called whenever an account's visible balance changes. */
    public void onChange(Consumer<UUID> listener) {
        this.changeListener = listener == null ? id -> {} : listener;
    }

    /**
     * Queued behind the writes already submitted for this change, so listeners run on the writer
     * thread and only after the new balance has been saved.
     */
    private void changed(UUID... accounts) {
        Runnable notify = () -> {
            for (UUID uuid : accounts) {
                changeListener.accept(uuid);
            }
        };
        // Run notifications after pending saves; after shutdown, run them immediately.
        if (writer.isShutdown()) {
            notify.run();
        } else {
            writer.execute(notify);
        }
    }

    public AccountService(JavaPlugin plugin, Settings settings, AccountRepository repository) {
        this.plugin = plugin;
        this.settings = settings;
        this.repository = repository;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Reads all accounts into memory and starts the recurring tasks. */
    public void start() {
        // Every stored account is loaded at startup, so later balance reads never touch the
        // database.
        for (Account account : repository.loadAll()) {
            cache(account);
        }
        plugin.getLogger().info("Loaded " + accounts.size() + " accounts.");
        restartTasks();
    }

    /** (Re)starts the recurring tasks using the current settings. */
    public void restartTasks() {
        if (topTask != null) {
            topTask.cancel();
        }
        if (purgeTask != null) {
            purgeTask.cancel();
        }
        // Bukkit timers count in ticks at 20 per second, so a 30-second setting gives 600 ticks
        // between refreshes; the first run comes after 20 ticks.
        long topTicks = settings.getBaltopRefreshSeconds() * 20L;
        // refreshTopNow only queues the query on the writer thread, so this async timer never runs
        // SQL itself.
        topTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refreshTopNow,
                20L, topTicks);

        // Old-transaction cleanup every six hours.
        purgeTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::purgeOldTransactions,
                1200L, 432000L);
    }

    /** Stops the tasks and finishes saving pending balance changes, waiting up to ten seconds. */
    public void shutdown() {
        if (topTask != null) {
            topTask.cancel();
        }
        if (purgeTask != null) {
            purgeTask.cancel();
        }
        // Stops new tasks from being accepted but lets the queued ones finish; from then on
        // write() and changed() run work on the calling thread.
        writer.shutdown();
        try {
            // Waits at most ten seconds for queued writes; whatever is still queued after that is
            // only reported in the log.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Some balance changes were still being saved when the server stopped.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Accounts without a name go only into the UUID map and cannot be found by name.
     */
    private void cache(Account account) {
        accounts.put(account.uuid(), account);
        if (account.name() != null) {
            byName.put(account.name().toLowerCase(Locale.ROOT), account.uuid());
        }
    }

    // -------------------------------------------------------------- account lookup

    public Account account(UUID uuid) {
        return accounts.get(uuid);
    }

    public Account account(String name) {
        // Lower-cases with Locale.ROOT, matching how cache, getOrCreate and rename store the keys.
        UUID uuid = byName.get(name.toLowerCase(Locale.ROOT));
        return uuid == null ? null : accounts.get(uuid);
    }

    public Account account(OfflinePlayer player) {
        return player == null ? null : accounts.get(player.getUniqueId());
    }

    public boolean hasAccount(UUID uuid) {
        return accounts.containsKey(uuid);
    }

    /**
     * Names come from the UUID map, so an account stored with a null name adds a null entry.
     */
    public List<String> accountNames() {
        List<String> names = new ArrayList<>();
        for (Account account : accounts.values()) {
            names.add(account.name());
        }
        return names;
    }

    /** Resolves a player name, checking the database if the cache does not know it yet. */
    public CompletableFuture<Account> lookup(String name) {
        Account cached = account(name);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        // On a cache miss the database is queried on the writer thread; the future completes with
        // null if no row is found or the query fails.
        return async(() -> {
            try {
                Account fromDb = repository.findByName(name);
                if (fromDb != null) {
                    // If another path cached this UUID while the query ran, that instance is kept,
                    // so only one Account object exists per UUID.
                    Account existing = accounts.putIfAbsent(fromDb.uuid(), fromDb);
                    if (existing == null) {
                        cache(fromDb);
                        existing = fromDb;
                    }
                    return existing;
                }
                return null;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not look up account " + name, e);
                return null;
            }
        });
    }

    /**
     * Returns the account, creating it with the starting balance if needed.
     */
    public Account getOrCreate(UUID uuid, String name) {
        // A known account whose player now has a different name is renamed in both memory and the
        // database before it is returned.
        Account existing = accounts.get(uuid);
        if (existing != null) {
            if (name != null && !name.equals(existing.name())) {
                rename(existing, name);
            }
            return existing;
        }
        // With no name, the first eight characters of the UUID's text form are used so the account
        // still has a name key.
        String safeName = name == null ? uuid.toString().substring(0, 8) : name;
        Account account = new Account(uuid, safeName, Money.toUnits(settings.getStartingBalance()), true);
        // putIfAbsent decides a race between two creators: the loser returns the winner's account
        // and neither indexes the name nor inserts a second row.
        Account raced = accounts.putIfAbsent(uuid, account);
        if (raced != null) {
            return raced;
        }
        byName.put(safeName.toLowerCase(Locale.ROOT), uuid);
        // The insert is queued, so balance changes made right after creation are written after the
        // row exists.
        write(() -> repository.insert(account));
        return account;
    }

    private void rename(Account account, String newName) {
        if (account.name() != null) {
            // The two-argument remove only drops the old key while it still points to this UUID,
            // so another account now using that name keeps its mapping.
            byName.remove(account.name().toLowerCase(Locale.ROOT), account.uuid());
        }
        account.name(newName);
        byName.put(newName.toLowerCase(Locale.ROOT), account.uuid());
        write(() -> repository.setName(account.uuid(), newName));
    }

    // ---------------------------------------------------------------- balances

    /** Reloads an account's balance from the database; only done with MySQL storage. */
    public CompletableFuture<Void> refreshFromDatabase(UUID uuid) {
        // Without MySQL the stored balances are not reloaded into memory, so this does nothing for
        // other storage types.
        if (repository == null || settings.getStorageType() != StorageType.MYSQL) {
            return CompletableFuture.completedFuture(null);
        }
        // Queued on the writer thread, so the read comes after every write already queued for this
        // account; the future completes on the main thread once this first read has run.
        return async(() -> {
            refresh(uuid, REFRESH_ATTEMPTS);
            return null;
        });
    }

    /**
     * attempts counts the remaining tries; with REFRESH_ATTEMPTS at 5, an account that stays
     * unsaved is checked at most five times before the refresh is dropped.
     */
    private void refresh(UUID uuid, int attempts) {
        try {
            Account stored = repository.find(uuid);
            Account memory = accounts.get(uuid);
            if (stored == null || memory == null) {
                return;
            }
            synchronized (memory) {
                // The memory balance holds changes that are not yet in the database, so copying
                // the stored value now would undo them.
                if (memory.hasUnsaved()) {
                    // Our own write is still pending; check again shortly.
                    if (attempts > 1 && !writer.isShutdown()) {
                        // Queued again behind the pending write; a shut-down writer cannot take
                        // the retry, so the refresh is abandoned instead.
                        writer.execute(() -> refresh(uuid, attempts - 1));
                    }
                    return;
                }
                // Copied under the account's lock so it cannot interleave with a deposit, withdraw
                // or transfer on the same account.
                memory.balance(stored.balance());
                memory.acceptPayments(stored.acceptPayments());
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh balance of " + uuid, e);
        }
    }

    /**
     * Unknown accounts read as zero rather than null.
     */
    public BigDecimal balance(UUID uuid) {
        Account account = accounts.get(uuid);
        return account == null ? BigDecimal.ZERO : Money.fromUnits(account.balance());
    }

    public boolean has(UUID uuid, BigDecimal amount) {
        Account account = accounts.get(uuid);
        // Compared in minor units, so there is no BigDecimal scale mismatch; an unknown account
        // never has enough.
        return account != null && account.balance() >= Money.toUnits(amount);
    }

    /** Adds money to an account. {@code source} names who sent it, or {@code null}. */
    public Result deposit(Account account, BigDecimal amount, TransactionType type,
                          String source, String note) {
        // Only negative amounts are rejected here; zero passes and goes on to be saved and logged
        // as a normal deposit.
        if (amount.signum() < 0) {
            return Result.fail("error.invalid-amount", account.balance());
        }
        long units = Money.toUnits(amount);
        // The maximum balance is read from settings on each call, so a changed limit applies at
        // once.
        long maxUnits = Money.toUnits(settings.getMaxBalance());
        long newBalance;
        synchronized (account) {
            long current = account.balance();
            // Reject both exceeding the cap and overflowing the counter.
            if (current + units > maxUnits || current + units < current) {
                return Result.fail("error.max-balance", current);
            }
            newBalance = current + units;
            account.balance(newBalance);
            account.markUnsaved();
        }
        // Saves the delta with addBalance rather than the new total, and writeChange clears the
        // unsaved mark once the write has run.
        writeChange(() -> repository.addBalance(account.uuid(), units), account);
        changed(account.uuid());
        log(type, null, source, account, units, note);

        // Derived from the values computed under the lock, so the event reports the exact change
        // even if another change has happened since.
        long oldBalance = newBalance - units;
        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), BalanceChangeEvent.MONEY,
                oldBalance, newBalance, type);
        return Result.ok(newBalance);
    }

    /** Removes money from an account. {@code target} names who received it, or {@code null}. */
    public Result withdraw(Account account, BigDecimal amount, TransactionType type,
                           String target, String note) {
        if (amount.signum() < 0) {
            return Result.fail("error.invalid-amount", account.balance());
        }
        long units = Money.toUnits(amount);
        long newBalance;
        synchronized (account) {
            long current = account.balance();
            if (current < units) {
                return Result.fail("error.not-enough-money", current);
            }
            newBalance = current - units;
            account.balance(newBalance);
            account.markUnsaved();
        }
        // A negative delta of the same size; the earlier check current < units means the balance
        // never goes below zero.
        writeChange(() -> repository.addBalance(account.uuid(), -units), account);
        changed(account.uuid());
        logOut(type, account, target, units, note);

        // For example, withdrawing 250 units leaves 750, so the event reports 1000 to 750.
        long oldBalance = newBalance + units;
        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), BalanceChangeEvent.MONEY,
                oldBalance, newBalance, type);
        return Result.ok(newBalance);
    }

    /** Sets an account to an exact value, capped at the maximum balance. */
    public Result set(Account account, BigDecimal amount, String staff) {
        // Caps at the maximum; a negative amount is not rejected and is stored as given.
        long units = Math.min(Money.toUnits(amount), Money.toUnits(settings.getMaxBalance()));
        long oldBalance;
        synchronized (account) {
            oldBalance = account.balance();
            account.balance(units);
            account.markUnsaved();
        }
        // Writes the absolute value with setBalance, so after the queued deltas before it the
        // database ends up holding this exact value.
        writeChange(() -> repository.setBalance(account.uuid(), units), account);
        changed(account.uuid());
        log(TransactionType.ADMIN_SET, null, staff, account, units, null);

        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), BalanceChangeEvent.MONEY,
                oldBalance, units, TransactionType.ADMIN_SET);
        return Result.ok(units);
    }

    /**
     * Moves money between two accounts. The whole transfer succeeds or fails
     * together; the receiver gets the amount minus the tax.
     */
    public Result transfer(Account from, Account to, BigDecimal amount, BigDecimal tax) {
        if (amount.signum() < 0) {
            return Result.fail("error.invalid-amount", from.balance());
        }
        // Both sides are converted to minor units; for example, an amount of 100 units with a tax
        // of 5 takes 100 from the sender and gives 95 to the receiver.
        long paid = Money.toUnits(amount);
        long received = paid - Money.toUnits(tax);
        long maxUnits = Money.toUnits(settings.getMaxBalance());

        // Always lock the two accounts in the same order, so two opposite transfers at the
        // same time can never each wait for the other's lock to be released.
        Account lockFirst = from.uuid().compareTo(to.uuid()) < 0 ? from : to;
        Account lockSecond = (lockFirst == from) ? to : from;

        long fromNew;
        long toNew;
        synchronized (lockFirst) {
            synchronized (lockSecond) {
                // The balance is checked only after both locks are held, so no other change can
                // spend the money between the check and the debit.
                if (from.balance() < paid) {
                    return Result.fail("error.not-enough-money", from.balance());
                }
                // Written as a subtraction so the test cannot overflow a long: with a maximum of
                // 1000 and a receiver holding 950, receiving 60 fails because 60 > 50.
                if (received > maxUnits - to.balance()) {
                    return Result.fail("error.target-max-balance", from.balance());
                }
                from.balance(from.balance() - paid);
                to.balance(to.balance() + received);
                from.markUnsaved();
                to.markUnsaved();
                // Read while still holding both locks, so the events and the result use exactly
                // the balances this transfer produced.
                fromNew = from.balance();
                toNew = to.balance();
            }
        }

        // Fire outside the locks, so plugin code cannot block an account.
        BalanceChangeEvent.fire(plugin, from.uuid(), from.name(), BalanceChangeEvent.MONEY,
                fromNew + paid, fromNew, TransactionType.PAY);
        BalanceChangeEvent.fire(plugin, to.uuid(), to.name(), BalanceChangeEvent.MONEY,
                toNew - received, toNew, TransactionType.PAY);

        // Both deltas are saved in one queued task and both accounts are marked saved together
        // afterwards.
        writeChange(() -> {
            repository.addBalance(from.uuid(), -paid);
            repository.addBalance(to.uuid(), received);
        }, from, to);
        // Both accounts are notified after the write queued just above.
        changed(from.uuid(), to.uuid());

        if (settings.isTransactionLogEnabled()) {
            TransactionRecord record = new TransactionRecord(System.currentTimeMillis(),
                    TransactionType.PAY, from.uuid(), from.name(), to.uuid(), to.name(),
                    received, tax.signum() > 0 ? "tax " + format(tax) : null);
            write(() -> repository.log(record));
        }
        return Result.ok(fromNew);
    }

    /** Turns incoming payments on or off for an account. */
    public void setAcceptPayments(Account account, boolean accept) {
        // Not done under the account lock and not marked unsaved, so a MySQL refresh queued before
        // this write can overwrite the flag in memory.
        account.acceptPayments(accept);
        write(() -> repository.setAcceptPayments(account.uuid(), accept));
        changed(account.uuid());
    }

    // --------------------------------------------------------------- logging

    private void log(TransactionType type, UUID fromUuid, String fromName,
                     Account to, long amount, String note) {
        // log records money going into the account; logOut below records money leaving it, with
        // the other party given only by name.
        if (!shouldLog(type)) {
            return;
        }
        TransactionRecord record = new TransactionRecord(System.currentTimeMillis(), type,
                fromUuid, fromName, to.uuid(), to.name(), amount, note);
        write(() -> repository.log(record));
    }

    private void logOut(TransactionType type, Account from, String toName,
                        long amount, String note) {
        if (!shouldLog(type)) {
            return;
        }
        TransactionRecord record = new TransactionRecord(System.currentTimeMillis(), type,
                from.uuid(), from.name(), null, toName, amount, note);
        write(() -> repository.log(record));
    }

    private boolean shouldLog(TransactionType type) {
        if (!settings.isTransactionLogEnabled()) {
            return false;
        }
        // Deposits and withdrawals made through the plugin API have their own logging switch,
        // checked only when the main log is enabled.
        boolean fromPlugin = type == TransactionType.PLUGIN_DEPOSIT
                || type == TransactionType.PLUGIN_WITHDRAW;
        return !fromPlugin || settings.isPluginTransactionLogEnabled();
    }

    // -------------------------------------------------------------- banknotes

    /** Records a banknote so it can be redeemed later. */
    public CompletableFuture<Boolean> createBanknote(String id, long units, UUID issuer) {
        // Runs on the writer thread and completes with false on a database error rather than
        // failing the future.
        return async(() -> {
            try {
                repository.createBanknote(id, units, issuer);
                return true;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save banknote " + id, e);
                return false;
            }
        });
    }

    /**
     * Marks a banknote as used in the database.
     *
     * @return the repository's result, or {@link #REDEEM_FAILED} on a database error
     */
    public CompletableFuture<Long> redeemBanknote(String id, UUID player) {
        return async(() -> {
            try {
                // The repository's return value is passed through unchanged; only a SQLException
                // turns it into REDEEM_FAILED.
                return repository.redeemBanknote(id, player);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not redeem banknote " + id, e);
                return REDEEM_FAILED;
            }
        });
    }

    /** Restores a banknote in the database. */
    public void restoreBanknote(String id) {
        // Queued like any other write, so it runs after any redeem already queued.
        write(() -> repository.restoreBanknote(id));
    }

    // --------------------------------------------------------------- baltop

    public List<TopEntry> top() {
        return top;
    }

    public int rank(UUID uuid) {
        // A linear scan of the cached list; it does no database work.
        for (TopEntry entry : top) {
            if (entry.uuid().equals(uuid)) {
                return entry.rank();
            }
        }
        // Zero means the player is not in the current top list, either because of its size or
        // because they are excluded.
        return 0;
    }

    public void refreshTopNow() {
        // Runs on the writer thread, behind pending writes, so the list reflects balance changes
        // queued before the refresh.
        writer.execute(() -> {
            try {
                // On failure the previous list stays in place.
                top = List.copyOf(repository.top(settings.getBaltopSize(), settings.getBaltopExcluded()));
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not refresh the balance top list", e);
            }
        });
    }

    // --------------------------------------------------------------- history

    public CompletableFuture<List<TransactionRecord>> history(UUID player, int page) {
        // Read on the calling thread, so the page size is fixed when the request is made.
        final int perPage = settings.getHistoryPerPage();
        return async(() -> {
            try {
                // Pages start at 1: page 3 with 10 per page gives offset 20, while page 0 or 1
                // gives offset 0.
                return repository.history(player, Math.max(0, page - 1) * perPage, perPage);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not load transaction history", e);
                return List.<TransactionRecord>of();
            }
        });
    }

    private void purgeOldTransactions() {
        int days = settings.getTransactionRetentionDays();
        if (days <= 0) {
            return;
        }
        // The 24L makes the product a long; 30 days gives 2,592,000,000 ms, which would overflow
        // an int.
        long cutoff = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        write(() -> {
            int removed = repository.purgeTransactions(cutoff);
            if (removed > 0) {
                plugin.getLogger().info("Removed " + removed + " transaction log entries older than "
                        + days + " days.");
            }
        });
    }

    // ------------------------------------------------------------- formatting

    public String format(BigDecimal amount) {
        String number;
        // The short form is used only from an absolute value of 1000 upward, so smaller and
        // negative amounts close to zero keep their decimals.
        if (settings.isShortFormat() && amount.abs().compareTo(BigDecimal.valueOf(1000)) >= 0) {
            number = Money.shortForm(amount);
        } else {
            // Always round down to the configured decimal places.
            number = decimalFormat().format(
                    amount.setScale(settings.getDecimalPlaces(), RoundingMode.DOWN));
        }
        // compareTo ignores scale, so 1.00 counts as singular as well as 1.
        boolean singular = amount.compareTo(BigDecimal.ONE) == 0;
        return settings.getCurrencyFormat()
                .replace("{symbol}", settings.getCurrencySymbol())
                .replace("{amount}", number)
                .replace("{name}", singular ? settings.getCurrencySingular() : settings.getCurrencyPlural());
    }

    public String formatUnits(long units) {
        return format(Money.fromUnits(units));
    }

    /** Formats with the short form regardless of the config setting. */
    public String formatShort(BigDecimal amount) {
        return settings.getCurrencyFormat()
                .replace("{symbol}", settings.getCurrencySymbol())
                .replace("{amount}", Money.shortForm(amount))
                .replace("{name}", settings.getCurrencyPlural());
    }

    /** Formats a plain number (no currency) with the configured decimal places and separators. */
    public String formatNumber(BigDecimal amount) {
        return decimalFormat().format(amount.setScale(settings.getDecimalPlaces(), RoundingMode.DOWN));
    }

    /** Builds the number formatter; the pattern is derived from the precision setting. */
    private DecimalFormat decimalFormat() {
        int places = settings.getDecimalPlaces();
        // For example, 2 places gives "#,##0.00", which formats 1234.5 as "1,234.50"; 0 places
        // drops the decimal point entirely.
        String pattern = places == 0 ? "#,##0" : "#,##0." + "0".repeat(places);
        return new DecimalFormat(pattern,
                DecimalFormatSymbols.getInstance(Locale.US));
    }

    /** Rounds the way balances are truncated, for showing an expected outcome. */
    public BigDecimal round(BigDecimal amount) {
        // Same truncation as format and formatNumber: with 2 places, 1.999 becomes 1.99.
        return amount.setScale(settings.getDecimalPlaces(), RoundingMode.DOWN);
    }

    // ------------------------------------------------------------------ helpers

    /** Queues a database write so writes are saved in the order they happened. */
    private void write(SqlTask task) {
        // After shutdown the task runs on the calling thread, which then waits for the database.
        if (writer.isShutdown()) {
            // After shutdown the writer rejects new tasks, so run them here instead.
            runQuietly(task);
            return;
        }
        writer.execute(() -> runQuietly(task));
    }

    /** Saves a balance change and afterwards marks the accounts as saved, even if the save failed. */
    private void writeChange(SqlTask task, Account... accounts) {
        // The finally block clears the unsaved mark even when the write throws, so a refresh is
        // not held back forever by a failed save.
        write(() -> {
            try {
                task.run();
            } finally {
                for (Account account : accounts) {
                    account.markSaved();
                }
            }
        });
    }

    /**
     * Logs SQL errors and does not throw them, so one failed write never stops the writer thread
     * from running later tasks.
     */
    private void runQuietly(SqlTask task) {
        try {
            task.run();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save a balance change", e);
        }
    }

    /** Runs a read task on the writer thread and completes the future on the main thread while enabled. */
    private <T> CompletableFuture<T> async(Supplier<T> task) {
        // Reads go through the writer thread too, so they see every write queued before them.
        CompletableFuture<T> future = new CompletableFuture<>();
        writer.execute(() -> {
            T result = task.get();
            // While the plugin is enabled the future is completed on the main thread, so callbacks
            // can use the Bukkit API; once it is disabled, the future is completed directly on the
            // writer thread.
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, () -> future.complete(result));
            } else {
                future.complete(result);
            }
        });
        return future;
    }
}
