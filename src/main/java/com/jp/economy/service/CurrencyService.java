/*
 * Keeps each player's balances in the configured extra currencies in memory, as long units keyed
 * by player UUID and then currency id. Deposit, withdraw, set and transfer each lock the player's
 * inner map, update it and mark the player unsaved. They then fire a BalanceChangeEvent and queue
 * the database write, the change listener and the optional transaction log on one writer thread,
 * so these run in submission order. start must run first: it loads stored balances, builds the
 * currency registry and schedules the periodic top-list refresh. After shutdown, queued work is
 * replaced by running tasks on the calling thread.
 */
package com.jp.economy.service;

import com.jp.economy.api.BalanceChangeEvent;
import com.jp.economy.config.Settings;
import com.jp.economy.model.Account;
import com.jp.economy.model.Currency;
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
import java.util.Collection;
import java.util.LinkedHashMap;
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
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Balances of the extra currencies. Changes are applied in memory and written
 * to the database on a single background thread.
 */
public final class CurrencyService {

    /**
     * refresh makes this many tries in total while writes are pending, so with 5 it re-queues
     * itself at most four times.
     */
    private static final int REFRESH_ATTEMPTS = 5;

    private final JavaPlugin plugin;
    private final Settings settings;
    private final AccountRepository repository;

    /**
     * LinkedHashMap keeps the configured order for all(); get lowercases the query, so it only
     * finds ids stored in lowercase.
     */
    private final Map<String, Currency> currencies = new LinkedHashMap<>();
    /**
     * The inner map of each player is also the lock for that player's balances, and every mutation
     * synchronizes on it.
     */
    private final Map<UUID, Map<String, Long>> balances = new ConcurrentHashMap<>();
    /**
     * Counts in-memory changes whose writeChange task has not yet finished; an entry is removed at
     * zero, so containsKey means a write is still pending.
     */
    private final Map<UUID, Integer> unsaved = new ConcurrentHashMap<>();
    /**
     * Each list is replaced as a whole by refreshTopNow, so readers never see a partly filled
     * list.
     */
    private final Map<String, List<TopEntry>> tops = new ConcurrentHashMap<>();

    /**
     * A single thread keeps writes, listener calls, refreshes and top queries in submission order;
     * as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "JPEconomy-Currencies");
        thread.setDaemon(true);
        return thread;
    });

    private BukkitTask topTask;
    /**
     * A no-op default lets changed call the listener without a null check.
     */
    private Consumer<UUID> changeListener = uuid -> {
    };

    public CurrencyService(JavaPlugin plugin, Settings settings, AccountRepository repository) {
        this.plugin = plugin;
        this.settings = settings;
        this.repository = repository;
    }

    public void start() {
        // Stored balances are loaded before reload registers currencies and starts the top task.
        balances.putAll(repository.loadCurrencies());
        reload();
    }

    public void reload() {
        currencies.clear();
        for (Currency currency : settings.getCurrencies()) {
            currencies.put(currency.id(), currency);
        }
        // Drops cached top lists of currencies that are no longer configured.
        tops.keySet().retainAll(currencies.keySet());

        if (topTask != null) {
            topTask.cancel();
        }
        if (!currencies.isEmpty()) {
            // Seconds become ticks at 20 per second, e.g. 60 seconds gives 1200 ticks; the first
            // run comes after 40 ticks.
            long ticks = settings.getBaltopRefreshSeconds() * 20L;
            topTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refreshTopNow, 40L, ticks);
            plugin.getLogger().info("Extra currencies: " + String.join(", ", currencies.keySet()) + '.');
        }
    }

    public void shutdown() {
        if (topTask != null) {
            topTask.cancel();
        }
        // Queued tasks still run, with up to 10 seconds allowed; afterwards write and changed run
        // on the caller.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Some currency changes were still being saved when the server stopped.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // Registry

    public void onChange(Consumer<UUID> listener) {
        // Passing null resets to the no-op listener.
        this.changeListener = listener == null ? uuid -> {
        } : listener;
    }

    public Collection<Currency> all() {
        // Returns the registry's live view, which reload clears and refills.
        return currencies.values();
    }

    public Currency get(String id) {
        return id == null ? null : currencies.get(id.toLowerCase(Locale.ROOT));
    }

    // Balances

    private Map<String, Long> ensure(UUID uuid, Currency currency) {
        // computeIfAbsent gives every caller the same inner map for a player, so they all lock one
        // object.
        Map<String, Long> map = balances.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>());
        synchronized (map) {
            // The check and insert share the lock so a wallet is created, and its insert queued,
            // only once.
            if (!map.containsKey(currency.id())) {
                long start = Money.toUnits(currency.startingBalance());
                map.put(currency.id(), start);
                write(() -> repository.insertCurrency(uuid, currency.id(), start));
            }
        }
        return map;
    }

    /**
     * Creates the wallet of every configured currency for a player, starting
     * at the currency's starting balance.
     */
    public void ensureAll(UUID uuid) {
        for (Currency currency : currencies.values()) {
            ensure(uuid, currency);
        }
    }

    public long units(UUID uuid, Currency currency) {
        Map<String, Long> map = balances.get(uuid);
        Long cached = map == null ? null : map.get(currency.id());
        // A missing wallet reads as the starting balance without creating it or writing anything.
        return cached != null ? cached : Money.toUnits(currency.startingBalance());
    }

    public BigDecimal balance(UUID uuid, Currency currency) {
        return Money.fromUnits(units(uuid, currency));
    }

    public CompletableFuture<Void> refreshFromDatabase(UUID uuid) {
        // Other storage types return without reading.
        if (settings.getStorageType() != StorageType.MYSQL) {
            return CompletableFuture.completedFuture(null);
        }
        // Running on the writer puts the read behind every write already queued for the player;
        // the future completes on the writer once this first read has run.
        return CompletableFuture.runAsync(() -> refresh(uuid, REFRESH_ATTEMPTS), writer);
    }

    private void refresh(UUID uuid, int attempts) {
        try {
            // The database read happens outside the lock; only the merge below is locked.
            Map<String, Long> stored = repository.findCurrencies(uuid);
            Map<String, Long> map = balances.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>());
            synchronized (map) {
                // While a change is unsaved, the stored values may be older than memory, so they
                // are not applied; putAll only overwrites currencies present in the stored map.
                if (!unsaved.containsKey(uuid)) {
                    map.putAll(stored);
                    return;
                }
            }
            // A retry goes to the end of the writer queue, behind pending writes; after the last
            // try the refresh is dropped.
            if (attempts > 1 && !writer.isShutdown()) {
                writer.execute(() -> refresh(uuid, attempts - 1));
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not refresh the currencies of " + uuid, exception);
        }
    }

    public AccountService.Result deposit(Account account, Currency currency, BigDecimal amount,
                                         TransactionType type, String sourceName) {
        // Only negative amounts are rejected; zero passes and still fires an event and queues a
        // write.
        if (amount.signum() < 0) {
            return AccountService.Result.fail("error.invalid-amount", units(account.uuid(), currency));
        }
        // The amount is truncated to the currency's decimal places first, e.g. 1.239 with 2 places
        // becomes 1.23.
        long change = Money.toUnits(round(currency, amount));
        long max = Money.toUnits(currency.maxBalance());

        Map<String, Long> map = ensure(account.uuid(), currency);
        long balance;
        synchronized (map) {
            long current = map.get(currency.id());
            // Because change is not negative, a sum smaller than current can only come from long
            // overflow, which is refused like exceeding the maximum.
            if (current + change > max || current + change < current) {
                return AccountService.Result.fail("error.max-balance", current);
            }
            balance = current + change;
            map.put(currency.id(), balance);
            // Marking under the same lock keeps a concurrent refresh from overwriting the new
            // value before its write is queued.
            markUnsaved(account.uuid());
        }

        // The old balance is rebuilt as balance minus change; the event fires after the lock is
        // released.
        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), currency.id(),
                balance - change, balance, type);
        // A relative add is written, so the stored value moves by the same delta as memory.
        writeChange(() -> repository.addCurrency(account.uuid(), currency.id(), change), account.uuid());
        changed(account.uuid());
        log(type, null, sourceName, account.uuid(), account.name(), change, currency);
        return AccountService.Result.ok(balance);
    }

    public AccountService.Result withdraw(Account account, Currency currency, BigDecimal amount,
                                          TransactionType type, String targetName) {
        if (amount.signum() < 0) {
            return AccountService.Result.fail("error.invalid-amount", units(account.uuid(), currency));
        }
        long change = Money.toUnits(round(currency, amount));

        Map<String, Long> map = ensure(account.uuid(), currency);
        long balance;
        synchronized (map) {
            long current = map.get(currency.id());
            // A balance may reach exactly zero but never go below it.
            if (current < change) {
                return AccountService.Result.fail("currency.not-enough", current);
            }
            balance = current - change;
            map.put(currency.id(), balance);
            markUnsaved(account.uuid());
        }

        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), currency.id(),
                balance + change, balance, type);
        writeChange(() -> repository.addCurrency(account.uuid(), currency.id(), -change), account.uuid());
        changed(account.uuid());
        log(type, account.uuid(), account.name(), null, targetName, change, currency);
        return AccountService.Result.ok(balance);
    }

    public AccountService.Result set(Account account, Currency currency, BigDecimal amount, String staffName) {
        // The requested value is capped at the currency's maximum balance.
        long value = Math.min(Money.toUnits(round(currency, amount)), Money.toUnits(currency.maxBalance()));
        Map<String, Long> map = ensure(account.uuid(), currency);
        Long old;
        synchronized (map) {
            old = map.put(currency.id(), value);
            markUnsaved(account.uuid());
        }

        BalanceChangeEvent.fire(plugin, account.uuid(), account.name(), currency.id(),
                old == null ? 0 : old, value, TransactionType.ADMIN_SET);
        // Unlike the other operations, this writes the absolute value rather than a delta.
        writeChange(() -> repository.setCurrency(account.uuid(), currency.id(), value), account.uuid());
        changed(account.uuid());
        log(TransactionType.ADMIN_SET, null, staffName, account.uuid(), account.name(), value, currency);
        return AccountService.Result.ok(value);
    }

    public AccountService.Result transfer(Account from, Account to, Currency currency, BigDecimal amount) {
        if (amount.signum() < 0) {
            return AccountService.Result.fail("error.invalid-amount", units(from.uuid(), currency));
        }
        long change = Money.toUnits(round(currency, amount));
        long max = Money.toUnits(currency.maxBalance());

        Map<String, Long> fromMap = ensure(from.uuid(), currency);
        Map<String, Long> toMap = ensure(to.uuid(), currency);
        // Both maps are locked in UUID order, so opposite transfers between the same two players
        // cannot deadlock; when both accounts are the same, the same map is locked twice, which
        // synchronized allows.
        Map<String, Long> first = from.uuid().compareTo(to.uuid()) < 0 ? fromMap : toMap;
        Map<String, Long> second = first == fromMap ? toMap : fromMap;

        long newBalance;
        synchronized (first) {
            synchronized (second) {
                long own = fromMap.get(currency.id());
                if (own < change) {
                    return AccountService.Result.fail("currency.not-enough", own);
                }
                // Written as max minus the target balance so the check cannot overflow the way an
                // addition could.
                if (change > max - toMap.get(currency.id())) {
                    return AccountService.Result.fail("error.target-max-balance", own);
                }
                newBalance = own - change;
                fromMap.put(currency.id(), newBalance);
                toMap.merge(currency.id(), change, Long::sum);
                markUnsaved(from.uuid());
                markUnsaved(to.uuid());
            }
        }

        long receiverBalance = toMap.get(currency.id());
        BalanceChangeEvent.fire(plugin, from.uuid(), from.name(), currency.id(),
                newBalance + change, newBalance, TransactionType.PAY);
        BalanceChangeEvent.fire(plugin, to.uuid(), to.name(), currency.id(),
                receiverBalance - change, receiverBalance, TransactionType.PAY);
        // Both deltas go in one task, and writeChange then lowers the unsaved count of both
        // players.
        writeChange(() -> {
            repository.addCurrency(from.uuid(), currency.id(), -change);
            repository.addCurrency(to.uuid(), currency.id(), change);
        }, from.uuid(), to.uuid());
        changed(from.uuid());
        changed(to.uuid());
        log(TransactionType.PAY, from.uuid(), from.name(), to.uuid(), to.name(), change, currency);
        return AccountService.Result.ok(newBalance);
    }

    /**
     * On the writer, the listener runs only after the writes queued before it; after shutdown it
     * runs on the caller.
     */
    private void changed(UUID uuid) {
        if (writer.isShutdown()) {
            changeListener.accept(uuid);
        } else {
            writer.execute(() -> changeListener.accept(uuid));
        }
    }

    private void log(TransactionType type, UUID source, String sourceName, UUID target,
                     String targetName, long units, Currency currency) {
        if (!settings.isTransactionLogEnabled()) {
            return;
        }
        TransactionRecord record = new TransactionRecord(System.currentTimeMillis(), type, source,
                sourceName, target, targetName, units, null, currency.id());
        // The log entry is queued after the balance write, so it is stored after it.
        write(() -> repository.log(record));
    }

    // Baltop

    public List<TopEntry> top(Currency currency) {
        // Empty until the first refresh, and always empty for currencies with baltop disabled.
        return tops.getOrDefault(currency.id(), List.of());
    }

    /**
     * Returns 0 when the player is not in the cached list.
     */
    public int rank(Currency currency, UUID uuid) {
        for (TopEntry entry : top(currency)) {
            if (entry.uuid().equals(uuid)) {
                return entry.rank();
            }
        }
        return 0;
    }

    public void refreshTopNow() {
        // Iterates a copy because this runs on an async scheduler thread while reload may clear
        // the registry.
        for (Currency currency : List.copyOf(currencies.values())) {
            if (!currency.baltop()) {
                continue;
            }
            // The query runs on the writer, so it sees the writes queued before it.
            writer.execute(() -> {
                try {
                    tops.put(currency.id(), List.copyOf(repository.topCurrency(currency.id(),
                            settings.getBaltopSize(), settings.getBaltopExcluded())));
                } catch (SQLException exception) {
                    plugin.getLogger().log(Level.WARNING,
                            "Could not refresh the " + currency.id() + " top list", exception);
                }
            });
        }
    }

    // Formatting

    public String format(Currency currency, BigDecimal amount) {
        // The short form is used only when the currency enables it and the absolute amount is at
        // least 1000, e.g. 999.99 stays full and 1000 is shortened.
        String number = currency.shortFormat() && amount.abs().compareTo(BigDecimal.valueOf(1000)) >= 0
                ? Money.shortForm(amount)
                : formatNumber(currency, amount);
        return currency.format()
                .replace("{symbol}", currency.symbol())
                .replace("{amount}", number)
                .replace("{name}", amount.compareTo(BigDecimal.ONE) == 0 ? currency.singular() : currency.plural());
    }

    public String formatUnits(Currency currency, long units) {
        return format(currency, Money.fromUnits(units));
    }

    /**
     * Always uses the short number form and the plural name.
     */
    public String formatShort(Currency currency, BigDecimal amount) {
        return currency.format()
                .replace("{symbol}", currency.symbol())
                .replace("{amount}", Money.shortForm(amount))
                .replace("{name}", currency.plural());
    }

    public String formatNumber(Currency currency, BigDecimal amount) {
        int places = currency.decimalPlaces();
        // With 2 places the pattern is "#,##0.00"; US symbols give comma grouping and a dot
        // decimal on any server locale, e.g. 1234.567 prints as "1,234.56".
        DecimalFormat format = new DecimalFormat(places == 0 ? "#,##0" : "#,##0." + "0".repeat(places),
                DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(amount.setScale(places, RoundingMode.DOWN));
    }

    public BigDecimal round(Currency currency, BigDecimal amount) {
        // DOWN truncates toward zero, e.g. -1.239 with 2 places becomes -1.23.
        return amount.setScale(currency.decimalPlaces(), RoundingMode.DOWN);
    }

    private void markUnsaved(UUID uuid) {
        // Counts one per change, so two quick deposits leave a count of 2 until both writes
        // finish.
        unsaved.merge(uuid, 1, Integer::sum);
    }

    private void writeChange(SqlTask task, UUID... changed) {
        write(() -> {
            try {
                task.run();
            } finally {
                for (UUID uuid : changed) {
                    // The finally block lowers the count even when the SQL fails; the count goes
                    // from 2 to 1, and then the entry is removed.
                    unsaved.computeIfPresent(uuid, (ignored, count) -> count > 1 ? count - 1 : null);
                }
            }
        });
    }

    private void write(SqlTask task) {
        Runnable run = () -> {
            try {
                task.run();
            } catch (SQLException exception) {
                plugin.getLogger().log(Level.SEVERE, "Could not save a currency change", exception);
            }
        };
        // After shutdown the executor would reject the task, so it runs on the calling thread.
        if (writer.isShutdown()) {
            run.run();
        } else {
            writer.execute(run);
        }
    }

    /**
     * Like Runnable, but allowed to throw SQLException, which write logs.
     */
    private interface SqlTask {
        void run() throws SQLException;
    }
}
