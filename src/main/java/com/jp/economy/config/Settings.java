/*
 * Gives typed access to the plugin's config.yml. Every getter reads plugin.getConfig() again, so
 * the result of a config reload shows up on the next call. Numbers are clamped into safe ranges,
 * and amounts go through Money.parse, falling back to a default when the text is missing or
 * unparseable. The currencies section is turned into Currency records, with disabled and badly
 * named entries skipped. validateConfiguration reports the same problems as readable warnings.
 */
package com.jp.economy.config;

import com.jp.economy.model.Currency;
import com.jp.economy.storage.StorageType;
import com.jp.economy.util.Money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Settings {
    private final JavaPlugin plugin;

    public Settings(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Not cached on purpose, so every getter sees the current in-memory configuration.
     */
    private FileConfiguration config() {
        return plugin.getConfig();
    }

    public StorageType getStorageType() {
        // validateConfiguration checks the same key with StorageType.parse, which returns null for
        // an unknown name.
        return StorageType.from(config().getString("storage.type", "SQLITE"));
    }

    public String getTablePrefix() {
        return config().getString("storage.table-prefix", "jpeconomy_");
    }

    public String getMysqlHost() {
        return config().getString("storage.mysql.host", "localhost");
    }

    public int getMysqlPort() {
        return config().getInt("storage.mysql.port", 3306);
    }

    public String getMysqlDatabase() {
        return config().getString("storage.mysql.database", "jpeconomy");
    }

    public String getMysqlUsername() {
        return config().getString("storage.mysql.username", "root");
    }

    public String getMysqlPassword() {
        return config().getString("storage.mysql.password", "");
    }

    public String getMysqlParameters() {
        return config().getString("storage.mysql.parameters",
                "useSSL=false&characterEncoding=utf8&serverTimezone=UTC");
    }

    public int getPoolMaximumSize() {
        // Raised to at least one connection, so a configured 0 or a negative value becomes 1.
        return Math.max(1, config().getInt("storage.pool.maximum-pool-size", 10));
    }

    public int getPoolMinimumIdle() {
        // Negative values become 0.
        return Math.max(0, config().getInt("storage.pool.minimum-idle", 2));
    }

    public long getPoolMaximumLifetimeMs() {
        return config().getLong("storage.pool.maximum-lifetime-ms", 1800000L);
    }

    public long getPoolConnectionTimeoutMs() {
        return config().getLong("storage.pool.connection-timeout-ms", 10000L);
    }

    public String getCurrencySingular() {
        return config().getString("currency.name-singular", "Dollar");
    }

    public String getCurrencyPlural() {
        return config().getString("currency.name-plural", "Dollars");
    }

    public String getCurrencySymbol() {
        return config().getString("currency.symbol", "$");
    }

    public String getCurrencyFormat() {
        return config().getString("currency.format", "{symbol}{amount}");
    }

    public int getDecimalPlaces() {
        // Clamped to 0..4, so 6 becomes 4 and -1 becomes 0.
        return Math.max(0, Math.min(Money.SCALE, config().getInt("currency.decimal-places", 2)));
    }

    public boolean isShortFormat() {
        return config().getBoolean("currency.short-format", false);
    }

    public BigDecimal getStartingBalance() {
        return decimal("starting-balance", BigDecimal.valueOf(100));
    }

    public BigDecimal getMaxBalance() {
        // Capped at Money.MAX, so a larger configured value is quietly reduced to that limit.
        return decimal("max-balance", new BigDecimal("1000000000000")).min(Money.MAX);
    }

    /** Currency IDs that are never accepted from the config. */
    private static final List<String> RESERVED_IDS = List.of(
            "balance", "rank", "accepts", "top", "main", "money");

    /**
     * Builds a fresh list on every call, in the key order of the currencies section. Entries that
     * are disabled, are not sections, or have rejected ids are left out.
     */
    public List<Currency> getCurrencies() {
        List<Currency> result = new ArrayList<>();
        var section = config().getConfigurationSection("currencies");
        if (section == null) {
            return result;
        }
        for (String id : section.getKeys(false)) {
            var entry = section.getConfigurationSection(id);
            // Ids are lowercased before validation, so a key "Gems" becomes the currency id
            // "gems".
            String normalized = id.toLowerCase(Locale.ROOT);
            // The value is null when a key holds a plain value instead of a section, for example
            // "points: 5". A missing enabled flag counts as true.
            if (entry == null || !entry.getBoolean("enabled", true)) {
                continue;
            }
            // Allows 1 to 32 characters from a-z, 0-9, underscore and hyphen, checked after
            // lowercasing. So "Gold" passes as "gold", while "gold coin" fails.
            if (RESERVED_IDS.contains(normalized) || !normalized.matches("[a-z0-9_-]{1,32}")) {
                continue;
            }
            List<String> commands = new ArrayList<>();
            for (String cmd : entry.getStringList("commands")) {
                // Strips every slash, lowercases and trims, so " /Pts " becomes "pts". Entries
                // that end up empty are dropped.
                String normalizedCmd = cmd.toLowerCase(Locale.ROOT).replace("/", "").trim();
                if (!normalizedCmd.isEmpty()) {
                    commands.add(normalizedCmd);
                }
            }

            // The plural defaults to the key as written, not the lowercased id, and the singular
            // defaults to the plural. So a key "Gems" with no names set gets "Gems" for both.
            String plural = entry.getString("name-plural", id);
            // Per-currency starting balance defaults to zero, unlike the global default of 100.
            BigDecimal start = sectionDecimal(entry, "starting-balance", BigDecimal.ZERO);
            BigDecimal cap = sectionDecimal(entry, "max-balance", new BigDecimal("1000000000000"));
            // Decimal places are clamped to 0..4 with a default of 0, the cap is limited to
            // Money.MAX, and the command list is copied into an unmodifiable list.
            result.add(new Currency(
                    normalized,
                    entry.getString("name-singular", plural),
                    plural,
                    entry.getString("symbol", ""),
                    entry.getString("format", "{amount} {name}"),
                    Math.max(0, Math.min(Money.SCALE, entry.getInt("decimal-places", 0))),
                    entry.getBoolean("short-format", false),
                    start,
                    cap.min(Money.MAX),
                    entry.getBoolean("payable", true),
                    sectionDecimal(entry, "pay-min-amount", BigDecimal.ONE),
                    entry.getBoolean("baltop", true),
                    List.copyOf(commands),
                    entry.getBoolean("show-in-balance", true)));
        }
        return result;
    }

    /** IDs from the config that were rejected (reserved name or invalid characters). */
    public List<String> getRejectedCurrencyIds() {
        // Uses the same id rules as getCurrencies but ignores the enabled flag and section shape,
        // so a disabled or non-section entry with a bad id is still reported.
        List<String> rejected = new ArrayList<>();
        var section = config().getConfigurationSection("currencies");
        if (section == null) {
            return rejected;
        }
        for (String id : section.getKeys(false)) {
            String normalized = id.toLowerCase(Locale.ROOT);
            if (RESERVED_IDS.contains(normalized) || !normalized.matches("[a-z0-9_-]{1,32}")) {
                rejected.add(id);
            }
        }
        return rejected;
    }

    /** A per-currency decimal amount, or the given fallback when missing or invalid. */
    private static BigDecimal sectionDecimal(
            ConfigurationSection section, String path, BigDecimal fallback) {
        // Reads from the given currency section rather than the config root.
        String raw = section.getString(path);
        BigDecimal parsed = raw == null ? null : Money.parse(raw);
        return parsed == null ? fallback : parsed;
    }

    public boolean isPayEnabled() {
        return config().getBoolean("pay.enabled", true);
    }

    public boolean isPayRequestsEnabled() {
        return config().getBoolean("pay.requests.enabled", true);
    }

    public long getPayRequestExpireSeconds() {
        // Never below 5 seconds, so a configured 0 becomes 5.
        return Math.max(5L, config().getLong("pay.requests.expire-seconds", 60L));
    }

    public long getPayRequestCooldownSeconds() {
        return Math.max(0L, config().getLong("pay.requests.cooldown-seconds", 10L));
    }

    public BigDecimal getPayMinimum() {
        return decimal("pay.min-amount", new BigDecimal("0.01"));
    }

    public boolean isPayOfflineAllowed() {
        return config().getBoolean("pay.allow-offline", true);
    }

    public BigDecimal getPayConfirmAbove() {
        return decimal("pay.confirm-above", BigDecimal.valueOf(10000));
    }

    public int getPayCooldownSeconds() {
        return Math.max(0, config().getInt("pay.cooldown-seconds", 0));
    }

    public double getPayTaxPercent() {
        // Clamped to 0..100 percent, so 150 becomes 100 and -5 becomes 0.
        return Math.max(0, Math.min(100, config().getDouble("pay.tax-percent", 0)));
    }

    public boolean isBaltopEnabled() {
        return config().getBoolean("baltop.enabled", true);
    }

    public int getBaltopRefreshSeconds() {
        // At least 10 seconds between refreshes.
        return Math.max(10, config().getInt("baltop.refresh-seconds", 300));
    }

    public int getBaltopPerPage() {
        return Math.max(1, Math.min(50, config().getInt("baltop.per-page", 10)));
    }

    public int getBaltopSize() {
        // Clamped to 10..1000 entries.
        return Math.max(10, Math.min(1000, config().getInt("baltop.size", 100)));
    }

    public List<String> getBaltopExcluded() {
        List<String> excluded = new ArrayList<>();
        for (String name : config().getStringList("baltop.exclude")) {
            // Names are stored in lowercase, so the exclude list holds no case variants.
            excluded.add(name.toLowerCase(Locale.ROOT));
        }
        return excluded;
    }

    public boolean isBanknotesEnabled() {
        return config().getBoolean("banknotes.enabled", true);
    }

    public BigDecimal getBanknoteMinimum() {
        return decimal("banknotes.min-amount", BigDecimal.ONE);
    }

    public Material getBanknoteMaterial() {
        Material material = Material.matchMaterial(config().getString("banknotes.material", "PAPER"));
        // Falls back to PAPER when the name matches nothing or names a material that cannot exist
        // as an item.
        return material == null || !material.isItem() ? Material.PAPER : material;
    }

    public boolean isBanknoteGlowing() {
        return config().getBoolean("banknotes.glow", true);
    }

    public boolean isTransactionLogEnabled() {
        return config().getBoolean("transactions.log-enabled", true);
    }

    public boolean isPluginTransactionLogEnabled() {
        return config().getBoolean("transactions.log-plugin-payments", false);
    }

    public int getTransactionRetentionDays() {
        return Math.max(0, config().getInt("transactions.retention-days", 30));
    }

    public int getHistoryPerPage() {
        return Math.max(1, Math.min(30, config().getInt("transactions.history-per-page", 8)));
    }

    public boolean isPlaceholderApiEnabled() {
        return config().getBoolean("features.placeholderapi", true);
    }

    public boolean isVaultEnabled() {
        return config().getBoolean("features.vault", true);
    }

    public boolean isJoinBalanceMessage() {
        return config().getBoolean("features.balance-on-join", false);
    }

    public String getSound(String key, String fallback) {
        if (!config().getBoolean("sounds.enabled", true)) {
            // An empty string means "no sound" whenever sounds are disabled, whatever the key or
            // fallback.
            return "";
        }
        return config().getString("sounds." + key, fallback);
    }

    /** Returns human readable validation warnings. */
    public List<String> validateConfiguration() {
        List<String> warnings = new ArrayList<>();
        // Uses parse, not from, because parse returns null for an unknown name and so detects the
        // bad value.
        if (StorageType.parse(config().getString("storage.type", "SQLITE")) == null) {
            warnings.add("storage.type must be SQLITE or MYSQL. Using SQLITE.");
        }
        // The "0" default means a missing key produces no warning. Only text that Money.parse
        // rejects does.
        if (Money.parse(config().getString("starting-balance", "0")) == null) {
            warnings.add("starting-balance must be a positive number.");
        }
        // Compares the configured value before the Money.MAX cap that getMaxBalance applies. A
        // missing or unparseable value becomes zero and never warns.
        if (decimal("max-balance", BigDecimal.ZERO).compareTo(Money.MAX) > 0) {
            warnings.add("max-balance is higher than the supported maximum "
                    + Money.MAX.toPlainString() + ".");
        }
        // Only an unknown name warns here. A known material that cannot be an item is still
        // replaced by PAPER in getBanknoteMaterial without any warning.
        if (Material.matchMaterial(config().getString("banknotes.material", "PAPER")) == null) {
            warnings.add("banknotes.material is not a valid material. Using PAPER.");
        }

        for (String rejected : getRejectedCurrencyIds()) {
            warnings.add("currencies." + rejected
                    + " is skipped: use letters, numbers, - or _, and not "
                    + String.join(", ", RESERVED_IDS) + ".");
        }
        return warnings;
    }

    /**
     * Reads a root-level amount, returning the fallback when the key is absent or Money.parse
     * returns null.
     */
    private BigDecimal decimal(String path, BigDecimal fallback) {
        String raw = config().getString(path);
        if (raw == null) {
            return fallback;
        }
        BigDecimal parsed = Money.parse(raw);
        return parsed == null ? fallback : parsed;
    }
}
