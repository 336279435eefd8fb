/*
 * Starts the economy plugin and shuts it down again. onEnable prepares the config, builds settings
 * and messages, connects the database, and creates one repository that the account and currency
 * services share. It then attaches the cross-server network, Vault, commands, the listener and
 * placeholders. Commands, the listener and the hooks reach the services through the accessors at
 * the bottom. Local balance changes leave as "balance" messages, and messages from other servers
 * come back as database refreshes. onDisable stops components in roughly reverse order and
 * null-checks each one, because onEnable may have failed partway.
 */
package com.jp.economy;

import com.google.gson.JsonObject;
import com.jp.economy.command.CurrencyCommands;
import com.jp.economy.command.EconomyCommands;
import com.jp.economy.config.MessageService;
import com.jp.economy.config.Settings;
import com.jp.economy.hook.JPEconomyPlaceholderExpansion;
import com.jp.economy.hook.VaultEconomyProvider;
import com.jp.economy.hub.ConfigUpdater;
import com.jp.economy.hub.JPHub;
import com.jp.economy.listener.EconomyListener;
import com.jp.economy.network.Network;
import com.jp.economy.service.AccountService;
import com.jp.economy.service.BanknoteService;
import com.jp.economy.service.CurrencyService;
import com.jp.economy.storage.AccountRepository;
import com.jp.economy.storage.DatabaseManager;
import com.jp.economy.storage.StorageType;
import com.jp.economy.util.Sounds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for JPEconomy.
 *
 * <p>Wires all components together on startup and tears them down again on shutdown.
 */
public final class JPEconomy extends JavaPlugin {

    private Settings settings;
    private MessageService messages;
    private DatabaseManager databaseManager;
    private AccountService accounts;
    private BanknoteService banknotes;
    private CurrencyService currencies;
    private CurrencyCommands currencyCommands;
    /** Stays null unless registerVault actually registered a provider. */
    private VaultEconomyProvider vaultProvider;
    private JPEconomyPlaceholderExpansion placeholderExpansion;
    private Network network;

    @Override
    public void onEnable() {
        JPHub.install(this);

        saveDefaultConfig();
        ConfigUpdater.update(this, "config.yml", "currencies");
        // Runs after the default file is saved and before Settings reads the config, so Settings
        // already sees any example currencies added here.
        addCurrencyExamples();

        settings = new Settings(this);
        messages = new MessageService(this);

        databaseManager = new DatabaseManager(this, settings);
        // The connection must be up before the repository is created and initialized below, and
        // both services depend on that repository.
        databaseManager.connect();

        AccountRepository repository = new AccountRepository(databaseManager, settings.getTablePrefix());
        repository.initialize();

        accounts = new AccountService(this, settings, repository);
        accounts.start();

        currencies = new CurrencyService(this, settings, repository);
        currencies.start();

        // Built after accounts because it is handed the account service.
        banknotes = new BanknoteService(this, settings, messages, accounts);

        // Create accounts for anyone already online (e.g. after a /reload).
        for (Player online : getServer().getOnlinePlayers()) {
            // onEnable has no join events for players who are already connected, so their accounts
            // and currency rows are created here.
            accounts.getOrCreate(online.getUniqueId(), online.getName());
            currencies.ensureAll(online.getUniqueId());
        }

        // Must run after both services exist, because it subscribes to their change callbacks.
        startNetwork();

        logValidationIssues("startup");
        registerVault();
        registerCommands();
        // Assigned before the deferred registration so that onDisable can unregister it even if
        // the scheduled task never ran.
        currencyCommands = new CurrencyCommands(this);
        // Currency commands are registered on the first server tick.
        getServer().getScheduler().runTask(this, currencyCommands::register);
        getServer().getPluginManager().registerEvents(new EconomyListener(this), this);
        registerPlaceholders();
    }

    @Override
    public void onDisable() {
        // Any of these fields may still be null if onEnable threw an exception before assigning
        // it.
        if (network != null) {
            network.stop();
        }
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        if (vaultProvider != null) {
            vaultProvider.unregister();
        }
        if (currencyCommands != null) {
            currencyCommands.unregister();
        }
        if (currencies != null) {
            currencies.shutdown();
        }
        if (accounts != null) {
            accounts.shutdown();
        }
        // Closed last, so the services have already been shut down before the database goes away.
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    /**
     * Opens the message channel between servers and wires balance updates into it.
     *
     * <p>Database connections are only handed to the network when storage is MySQL.
     */
    private void startNetwork() {
        // Without MySQL the network gets no connections (null). Otherwise each get asks the
        // database manager for a connection, and release closes it while ignoring any close error.
        Network.Connections connections = settings.getStorageType() != StorageType.MYSQL
                ? null
                : new Network.Connections() {
            @Override
            public Connection get() throws SQLException {
                return databaseManager.getConnection();
            }

            @Override
            public void release(Connection connection) {
                try {
                    connection.close();
                } catch (SQLException ignored) {
                }
            }
        };
        // The channel name is built from the table prefix; for example, a prefix of "jp_" gives
        // "jp_network".
        network = new Network(this, settings.getTablePrefix() + "network", connections);
        network.trackPlayers(true);

        // Another server changed a balance: pull it into this server's cache.
        network.on("balance", message -> {
            // A missing or malformed "uuid" field throws here and aborts this message. Otherwise
            // both caches are reloaded for that player, because the message does not say which
            // currency changed.
            UUID uuid = UUID.fromString(message.data().get("uuid").getAsString());
            accounts.refreshFromDatabase(uuid);
            currencies.refreshFromDatabase(uuid);
        });

        // Someone elsewhere paid us: tell a player if they are connected here.
        network.on("paid", message -> {
            Player player = getServer().getPlayer(
                    UUID.fromString(message.data().get("uuid").getAsString()));
            // A player who is not connected to this server is null, and the notice is silently
            // dropped.
            if (player != null) {
                messages.send(player, "pay.received",
                        "amount", message.data().get("amount").getAsString(),
                        "player", message.data().get("player").getAsString(),
                        "balance", message.data().get("balance").getAsString());
                // The second argument is the fallback sound spec, used when "pay-received" is not
                // configured.
                Sounds.play(player,
                        settings.getSound("pay-received", "BLOCK_NOTE_BLOCK_PLING:1:1.6"));
            }
        });

        // Publish our own balance changes to the other servers.
        Consumer<UUID> publish = uuid -> {
            JsonObject data = new JsonObject();
            data.addProperty("uuid", uuid.toString());
            network.publish("balance", data);
        };
        // One consumer serves both services, so every change publishes just the player's UUID,
        // matching the "balance" handler above that refreshes both caches.
        accounts.onChange(publish);
        currencies.onChange(publish);

        // Started only after both handlers and publishers are registered, so no incoming message
        // arrives before a handler exists.
        network.start();

        // Without a shared MySQL database the refresh messages would reload each server's own
        // separate data, hence the warning.
        if (network.enabled() && settings.getStorageType() != StorageType.MYSQL) {
            getLogger().warning("network is on but storage is not MYSQL: every server keeps its "
                    + "own balances. Use the same MySQL database on all servers.");
        }
    }

    /** The server-link channel, for code that publishes domain events. */
    public Network network() {
        return network;
    }

    /**
     * Registers JPEconomy as the server's Vault economy provider, if Vault is installed.
     */
    private void registerVault() {
        if (!settings.isVaultEnabled()) {
            return;
        }
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("Vault is not installed; other plugins cannot use JPEconomy balances.");
            return;
        }
        VaultEconomyProvider provider = new VaultEconomyProvider(this, settings, accounts);
        provider.register();
        vaultProvider = provider;
        getLogger().info("Registered as the Vault economy.");
    }

    private void registerCommands() {
        EconomyCommands executor = new EconomyCommands(this);
        // Every name must be declared in plugin.yml; a missing one aborts onEnable with an
        // exception. All of them share one executor, which also handles tab completion.
        for (String name : new String[]{"balance", "pay", "payrequest", "paytoggle", "baltop", "withdraw", "eco"}) {
            PluginCommand command = getCommand(name);
            if (command == null) {
                throw new IllegalStateException("Command '" + name + "' is not defined in plugin.yml");
            }
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }
    }

    /**
     * Registers the PlaceholderAPI expansion when it is enabled and PlaceholderAPI is installed.
     */
    private void registerPlaceholders() {
        // Both the setting and the installed plugin are required; otherwise placeholderExpansion
        // stays null and onDisable skips it.
        if (!settings.isPlaceholderApiEnabled() || getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        placeholderExpansion = new JPEconomyPlaceholderExpansion(this, accounts, currencies);
        placeholderExpansion.register();
    }

    /** Reloads config, messages, currencies and the network without dropping cached player accounts. */
    public void reloadEverything() {
        // The config is reloaded first so the steps after it read the new values. The Settings
        // instance itself is not recreated, and addCurrencyExamples is not run again.
        reloadConfig();
        messages.reload();
        accounts.restartTasks();
        currencies.reload();
        currencyCommands.register();
        network.start();
        logValidationIssues("reload");
    }

    /**
     * Copies the example currencies from the default config into the live config as
     * disabled entries, when the live config has no currencies section yet.
     */
    private void addCurrencyExamples() {
        // Returns early when the live config already has its own currencies section (the true flag
        // ignores defaults), when the defaults are not YAML, or when the defaults have no
        // currencies section.
        if (getConfig().contains("currencies", true)
                || !(getConfig().getDefaults() instanceof YamlConfiguration defaults)
                || defaults.getConfigurationSection("currencies") == null) {
            return;
        }
        ConfigurationSection examples = defaults.getConfigurationSection("currencies");
        for (String id : examples.getKeys(false)) {
            ConfigurationSection source = examples.getConfigurationSection(id);
            if (source == null) {
                continue;
            }
            for (String key : source.getKeys(true)) {
                // getKeys(true) lists nested paths too; for example, a source with a.b: 1 yields
                // "a" and "a.b", and only "a.b" is copied.
                if (!source.isConfigurationSection(key)) { // set leaves; parents are implied
                    getConfig().set("currencies." + id + "." + key, source.get(key));
                }
            }
            // Every copied example is forced off, whatever its default says.
            getConfig().set("currencies." + id + ".enabled", false);
        }
        // Carries the default file's comments on the section over, so they survive saveConfig.
        getConfig().setComments("currencies", defaults.getComments("currencies"));
        saveConfig();
        getLogger().info("Added example currencies (turned off) to config.yml. Set enabled: true to use them.");
    }

    /**
     * Logs one warning per issue, tagged with the reason, such as "startup" or "reload".
     */
    public void logValidationIssues(String reason) {
        for (String issue : settings.validateConfiguration()) {
            getLogger().warning("JPEconomy config warning during " + reason + ": " + issue);
        }
    }

    public Settings settings() {
        return settings;
    }

    public MessageService messages() {
        return messages;
    }

    public AccountService accounts() {
        return accounts;
    }

    public BanknoteService banknotes() {
        return banknotes;
    }

    public CurrencyService currencies() {
        return currencies;
    }

    public CurrencyCommands currencyCommands() {
        return currencyCommands;
    }
}
