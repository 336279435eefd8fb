/*
 * Bukkit event reporting that a player's balance in one currency changed from an old to a new
 * amount, together with the kind of transaction. It uses the static HandlerList that Bukkit
 * requires for every event class. The fire helper lets code that works in whole money units
 * convert them with Money.fromUnits and dispatch the event on the main thread.
 */
package com.jp.economy.api;

import com.jp.economy.model.TransactionType;
import com.jp.economy.util.Money;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a player's balance in a currency has changed.
 *
 * <p>Listeners run on the server (main) thread.
 */
public class BalanceChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    public static final String MONEY = "money";

    private final UUID uuid;
    private final String name;
    private final String currency;
    private final BigDecimal oldBalance;
    private final BigDecimal newBalance;
    private final TransactionType type;

    public BalanceChangeEvent(
            @NotNull UUID uuid,
            String name,
            @NotNull String currency,
            @NotNull BigDecimal oldBalance,
            @NotNull BigDecimal newBalance,
            @NotNull TransactionType type
    ) {
        this.uuid = uuid;
        this.name = name;
        this.currency = currency;
        this.oldBalance = oldBalance;
        this.newBalance = newBalance;
        this.type = type;
    }

    /** The affected player. */
    public @NotNull UUID getUniqueId() {
        return uuid;
    }

    /** The player's name; may be {@code null}. */
    public String getName() {
        return name;
    }

    /**
     * The currency that changed, for example {@value #MONEY}.
     */
    public @NotNull String getCurrency() {
        return currency;
    }

    public @NotNull BigDecimal getOldBalance() {
        return oldBalance;
    }

    public @NotNull BigDecimal getNewBalance() {
        return newBalance;
    }

    /** The applied change: {@code newBalance - oldBalance}. */
    public @NotNull BigDecimal getChange() {
        // Negative when the balance dropped; for example, 10.00 to 7.50 gives -2.50.
        return newBalance.subtract(oldBalance);
    }

    public @NotNull TransactionType getType() {
        return type;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static @NotNull HandlerList getHandlerList() {
        return HANDLERS;
    }

    // --- bridge from money units -----------------------------------------------

    /**
     * Fires this event for a change given in money units.
     * Skipped if nothing changed or nothing listens; off the main thread the call is
     * scheduled onto it while the plugin is enabled.
     */
    public static void fire(JavaPlugin plugin, UUID uuid, String name, String currency,
                            long oldUnits, long newUnits, TransactionType type) {
        // Exits early before any conversion or scheduling. A change that nets to zero units, or an
        // event with no registered listeners, is never fired.
        if (oldUnits == newUnits || HANDLERS.getRegisteredListeners().length == 0) {
            return;
        }
        // The event is built on the calling thread, so its values are fixed at call time, even
        // though listeners may only see it later on the main thread.
        BalanceChangeEvent event = new BalanceChangeEvent(
                uuid, name, currency, Money.fromUnits(oldUnits), Money.fromUnits(newUnits), type);
        if (Bukkit.isPrimaryThread()) {
            Bukkit.getPluginManager().callEvent(event);
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(event));
        }
    }
}
