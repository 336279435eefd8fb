/*
 * Registers PlaceholderAPI placeholders under the "jpeconomy" identifier. onRequest lowercases the
 * request and tries three routes in order: global leaderboard keys, then keys prefixed by a
 * configured currency id (handled by currency), then the main balance keys. Main-balance data
 * comes from AccountService and per-currency data from CurrencyService. Leaderboard places are
 * 1-based and need no player, while balance keys need one. Unknown keys return null.
 */
package com.jp.economy.hook;

import com.jp.economy.model.Account;
import com.jp.economy.model.Currency;
import com.jp.economy.model.TopEntry;
import com.jp.economy.service.AccountService;
import com.jp.economy.service.CurrencyService;
import com.jp.economy.util.Money;
import com.jp.economy.util.Text;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class JPEconomyPlaceholderExpansion extends PlaceholderExpansion {
    private final JavaPlugin plugin;
    private final AccountService accounts;
    private final CurrencyService currencies;

    public JPEconomyPlaceholderExpansion(
            JavaPlugin plugin, AccountService accounts, CurrencyService currencies) {
        this.plugin = plugin;
        this.accounts = accounts;
        this.currencies = currencies;
    }

    @Override public String getIdentifier() { return "jpeconomy"; }
    @Override public String getAuthor() { return "JP"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps PlaceholderAPI from unregistering the expansion when PlaceholderAPI
     * reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing makes requests case-insensitive, and it lines up with currency ids, which
        // Settings stores in lowercase.
        String request = params.toLowerCase(Locale.ROOT);
        if (request.startsWith("top_name_") || request.startsWith("top_balance_")) {
            return top(request);
        }
        for (Currency currency : currencies.all()) {
            // Matches the exact id or the id followed by "_", so id "gem" does not catch "gems".
            // For "gems_formatted" with id "gems", the remainder "_formatted" loses its underscore
            // and becomes key "formatted". A bare "gems" gives key "".
            if (request.equals(currency.id()) || request.startsWith(currency.id() + "_")) {
                String key = request.substring(currency.id().length());
                return currency(player, currency, key.startsWith("_") ? key.substring(1) : key);
            }
        }
        // Without a player only the leaderboard placeholders above can resolve, and everything
        // else becomes empty text.
        if (player == null) {
            return "";
        }
        Account account = accounts.account(player.getUniqueId());
        // A missing account reads as zero. The stored balance is in units and is converted with
        // Money.fromUnits before formatting.
        BigDecimal balance = account == null ? BigDecimal.ZERO : Money.fromUnits(account.balance());

        return switch (request) {
            case "balance" -> accounts.round(balance).toPlainString();
            case "balance_formatted" -> accounts.format(balance);
            case "balance_short" -> accounts.formatShort(balance);
            case "balance_commas" -> accounts.formatNumber(balance);
            case "rank" -> Integer.toString(accounts.rank(player.getUniqueId()));
            // A player with no account is reported as accepting payments.
            case "accepts_payments" -> Boolean.toString(account == null || account.acceptPayments());
            // Null tells PlaceholderAPI the key is unknown, so the placeholder text is left
            // unchanged.
            default -> null;
        };
    }

    /** Resolves a placeholder under a currency id, e.g. points_formatted. */
    private String currency(OfflinePlayer player, Currency currency, String key) {
        if (key.startsWith("top_name_") || key.startsWith("top_balance_")) {
            boolean byName = key.startsWith("top_name_");
            // A non-numeric place becomes -1 and falls into the out-of-range branch, unlike the
            // global top, which returns null.
            int place = number(key.substring(byName ? "top_name_".length() : "top_balance_".length()));
            List<TopEntry> top = currencies.top(currency);
            if (place < 1 || place > top.size()) {
                // Out-of-range places show "-" for names and a formatted zero for balances, so
                // scoreboards keep a stable layout.
                return byName ? "-" : legacy(currencies.format(currency, BigDecimal.ZERO));
            }
            TopEntry entry = top.get(place - 1);
            // Per-currency balances are converted to legacy color codes, while the global top
            // returns the formatted text without conversion.
            return byName ? entry.name() : legacy(currencies.formatUnits(currency, entry.balance()));
        }
        if (player == null) {
            return "";
        }
        // Fetched only after the leaderboard check, so leaderboard keys work when player is null.
        BigDecimal balance = currencies.balance(player.getUniqueId(), currency);
        return switch (key) {
            // The empty key, as in %jpeconomy_gems%, gives the rounded plain number with no symbol
            // or grouping.
            case "" -> currencies.round(currency, balance).toPlainString();
            case "formatted" -> legacy(currencies.format(currency, balance));
            case "short" -> legacy(currencies.formatShort(currency, balance));
            case "commas" -> currencies.formatNumber(currency, balance);
            case "rank" -> Integer.toString(currencies.rank(currency, player.getUniqueId()));
            default -> null;
        };
    }

    /** Converts formatted text to legacy color codes. */
    private static String legacy(String miniMessage) {
        return Text.toLegacy(miniMessage);
    }

    /**
     * -1 is a safe sentinel because places start at 1, so it is always out of range.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private String top(String request) {
        boolean byName = request.startsWith("top_name_");
        String rest = request.substring(byName ? "top_name_".length() : "top_balance_".length());
        int place;
        try {
            place = Integer.parseInt(rest);
        } catch (NumberFormatException exception) {
            // An unparseable place gives null, so PlaceholderAPI treats the request as unknown.
            return null;
        }
        List<TopEntry> top = accounts.top();
        // Places are 1-based, so top_name_1 reads index 0, and a place past the current list size
        // shows the fallback.
        if (place < 1 || place > top.size()) {
            return byName ? "-" : accounts.format(BigDecimal.ZERO);
        }

        TopEntry entry = top.get(place - 1);

        return byName ? entry.name() : accounts.formatUnits(entry.balance());
    }
}
