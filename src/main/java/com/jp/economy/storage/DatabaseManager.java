/*
 * Creates and holds the one pooled JDBC data source the storage classes use, set up for MySQL or
 * for an SQLite file according to the settings. connect must run before getConnection, and close
 * releases the pool. The storage type is read once at construction, so AccountRepository's dialect
 * and the pool always agree.
 */
package com.jp.economy.storage;

import com.jp.economy.config.Settings;
import com.jp.economy.lib.hikari.HikariConfig;
import com.jp.economy.lib.hikari.HikariDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public final class DatabaseManager {

    private final JavaPlugin plugin;
    private final Settings settings;
    private final StorageType storageType;
    /**
     * Null until connect runs; it is not final because the pool is built after construction.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(JavaPlugin plugin, Settings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.storageType = settings.getStorageType();
    }

    public void connect() {
        try {
            // The SQLite database file lives in the plugin data folder, which must exist before
            // the driver can create the file.
            Files.createDirectories(plugin.getDataFolder().toPath());
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to create plugin data folder", exception);
        }

        HikariConfig configuration = new HikariConfig();
        configuration.setPoolName("JPEconomyPool");
        configuration.setConnectionTimeout(settings.getPoolConnectionTimeoutMs());
        configuration.setMaxLifetime(settings.getPoolMaximumLifetimeMs());

        if (storageType == StorageType.MYSQL) {
            configuration.setDriverClassName("com.mysql.cj.jdbc.Driver");
            configuration.setJdbcUrl("jdbc:mysql://" + settings.getMysqlHost() + ":" + settings.getMysqlPort()
                    + "/" + settings.getMysqlDatabase() + "?" + settings.getMysqlParameters());
            configuration.setUsername(settings.getMysqlUsername());
            configuration.setPassword(settings.getMysqlPassword());
            configuration.setMaximumPoolSize(settings.getPoolMaximumSize());
            configuration.setMinimumIdle(settings.getPoolMinimumIdle());
            // Enables the MySQL driver's prepared statement cache, useful because every repository
            // call prepares its SQL again.
            configuration.addDataSourceProperty("cachePrepStmts", "true");
            configuration.addDataSourceProperty("prepStmtCacheSize", "250");
            configuration.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        } else {
            Path databasePath = plugin.getDataFolder().toPath().resolve("economy.db");
            configuration.setDriverClassName("org.sqlite.JDBC");
            configuration.setJdbcUrl("jdbc:sqlite:" + databasePath.toAbsolutePath());
            // A single SQLite connection makes all database access take turns on it, so a caller
            // holding a connection blocks every other caller until it closes it.
            configuration.setMaximumPoolSize(1);
            configuration.setMinimumIdle(1);
            // SQLite connections are checked with this query before use.
            configuration.setConnectionTestQuery("SELECT 1");
        }

        this.dataSource = new HikariDataSource(configuration);
    }

    public Connection getConnection() throws SQLException {
        if (dataSource == null) {
            // Fails fast when called before connect.
            throw new IllegalStateException("Database connection pool is not initialized");
        }
        return dataSource.getConnection();
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void close() {
        // Does nothing when connect never ran.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
