/*
 * Exposes the plugin's account store to other plugins through Vault's Economy interface. Lookups
 * go through find, which tries a player's UUID or name against AccountService. The OfflinePlayer
 * withdraw and deposit calls use findOrCreate, so they can open an account on first use; the
 * String overloads never create one. Amounts arrive as doubles and are checked against Money.MAX
 * before Money converts them for AccountService. Every world-specific overload ignores the world
 * and uses one global balance, and every bank call answers NOT_IMPLEMENTED.
 */
package com.jp.economy.hook;

import com.jp.economy.config.Settings;
import com.jp.economy.model.Account;
import com.jp.economy.model.TransactionType;
import com.jp.economy.service.AccountService;
import com.jp.economy.util.Money;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultEconomyProvider implements Economy {

    private static final String NO_BANKS = "JPEconomy does not support banks.";

    private final JavaPlugin plugin;
    private final Settings settings;
    private final AccountService accounts;

    public VaultEconomyProvider(JavaPlugin plugin, Settings settings, AccountService accounts) {
        this.plugin = plugin;
        this.settings = settings;
        this.accounts = accounts;
    }

    public void register() {
        // Highest priority makes the services manager hand this provider to Vault consumers ahead
        // of any lower-priority Economy registration.
        Bukkit.getServicesManager().register(Economy.class, this, plugin, ServicePriority.Highest);
    }

    public void unregister() {
        // Removes only this instance's registration, so it must be the same object that register()
        // added.
        Bukkit.getServicesManager().unregister(Economy.class, this);
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "JPEconomy";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return settings.getDecimalPlaces();
    }

    @Override
    public String format(double amount) {
        return accounts.format(Money.of(amount));
    }

    @Override
    public String currencyNamePlural() {
        return settings.getCurrencyPlural();
    }

    @Override
    public String currencyNameSingular() {
        return settings.getCurrencySingular();
    }

    private Account find(OfflinePlayer player) {
        return player == null ? null : accounts.account(player.getUniqueId());
    }

    /**
     * Tries the service's name lookup first, then falls back to the server's cached profile for
     * that name. A name the server has never cached yields null.
     */
    private Account find(String name) {
        if (name == null) return null;
        Account account = accounts.account(name);
        if (account != null) return account;
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        return cached == null ? null : accounts.account(cached.getUniqueId());
    }

    private Account findOrCreate(OfflinePlayer player) {
        Account account = find(player);
        // Accounts are opened only for players who are online or have joined before. An arbitrary
        // OfflinePlayer that has never joined still gets null, and withdraw/deposit then report
        // "no account".
        if (account == null && player != null && (player.isOnline() || player.hasPlayedBefore())) {
            account = accounts.getOrCreate(player.getUniqueId(), player.getName());
        }
        return account;
    }

    @Override
    public boolean hasAccount(String playerName) {
        return find(playerName) != null;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return find(player) != null;
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        // Returns false both when the account already exists and when the name has no cached
        // profile, so false does not mean the account is missing.
        Account account = find(playerName);
        if (account != null) return false;
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(playerName);
        if (cached == null) return false;
        accounts.getOrCreate(cached.getUniqueId(), cached.getName());
        return true;
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        if (player == null || find(player) != null) return false;
        accounts.getOrCreate(player.getUniqueId(), player.getName());
        return true;
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    private static double balanceOf(Account account) {
        // Account.balance() holds whole units, which Money turns back into a decimal for Vault. A
        // missing account reads as 0.0 rather than failing.
        return account == null ? 0.0D : Money.fromUnits(account.balance()).doubleValue();
    }

    @Override
    public double getBalance(String playerName) {
        return balanceOf(find(playerName));
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balanceOf(find(player));
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(String playerName, double amount) {
        return has(find(playerName), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return has(find(player), amount);
    }

    private static final double MAX_AMOUNT = Money.MAX.doubleValue();

    /**
     * A NaN amount fails the `<= MAX_AMOUNT` test and returns false before Money.of sees it.
     * Positive infinity and anything above the cap also answer false. Otherwise the request is
     * converted to the same units as the stored balance before comparing.
     */
    private static boolean has(Account account, double amount) {
        return account != null && amount <= MAX_AMOUNT
                && account.balance() >= Money.toUnits(Money.of(amount));
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    /**
     * The checks run in order: missing account, then an invalid amount (negative, NaN or infinite,
     * all reported with the "negative" message), then the cap. Only after all three does
     * AccountService do the withdrawal, logged as PLUGIN_WITHDRAW.
     */
    private EconomyResponse withdraw(Account account, double amount) {
        if (account == null) {
            return new EconomyResponse(amount, 0.0D, ResponseType.FAILURE, "That player has no account.");
        }
        if (amount < 0.0D || Double.isNaN(amount) || Double.isInfinite(amount)) {
            return new EconomyResponse(amount, balanceOf(account), ResponseType.FAILURE,
                    "Cannot withdraw a negative amount.");
        }
        // Amounts above Money.MAX are refused before conversion and reported as insufficient
        // funds.
        if (amount > MAX_AMOUNT) {
            return new EconomyResponse(amount, balanceOf(account), ResponseType.FAILURE, "Not enough money.");
        }
        AccountService.Result result = accounts.withdraw(account, Money.of(amount),
                TransactionType.PLUGIN_WITHDRAW, null, null);
        return response(amount, result, "Not enough money.");
    }

    /**
     * Mirrors withdraw. A request above the cap, or a service-side refusal, is reported as going
     * over the maximum balance.
     */
    private EconomyResponse deposit(Account account, double amount) {
        if (account == null) {
            return new EconomyResponse(amount, 0.0D, ResponseType.FAILURE, "That player has no account.");
        }
        if (amount < 0.0D || Double.isNaN(amount) || Double.isInfinite(amount)) {
            return new EconomyResponse(amount, balanceOf(account), ResponseType.FAILURE,
                    "Cannot deposit a negative amount.");
        }
        if (amount > MAX_AMOUNT) {
            return new EconomyResponse(amount, balanceOf(account), ResponseType.FAILURE,
                    "The balance would go over the maximum.");
        }
        AccountService.Result result = accounts.deposit(account, Money.of(amount),
                TransactionType.PLUGIN_DEPOSIT, null, null);
        return response(amount, result, "The balance would go over the maximum.");
    }

    /**
     * The response echoes the requested amount rather than the amount moved, and carries the
     * balance AccountService reported afterwards. The error message is null on success and the
     * caller's failure text otherwise.
     */
    private static EconomyResponse response(double amount, AccountService.Result result, String failure) {
        return new EconomyResponse(amount, result.balance().doubleValue(),
                result.success() ? ResponseType.SUCCESS : ResponseType.FAILURE,
                result.success() ? null : failure);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return withdraw(find(playerName), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // Unlike the String overload, this can open an account for a known player before
        // withdrawing.
        return withdraw(findOrCreate(player), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return deposit(find(playerName), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        // Can open an account for a known player first, so a first deposit to someone who has
        // joined but has no account still succeeds.
        return deposit(findOrCreate(player), amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    /**
     * Amounts and balance are zero because no bank exists to report on.
     */
    private static EconomyResponse noBanks() {
        return new EconomyResponse(0.0D, 0.0D, ResponseType.NOT_IMPLEMENTED, NO_BANKS);
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        return List.of();
    }
}
