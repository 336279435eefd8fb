/*
 * Starts the plugin on SQLite with Vault and PlaceholderAPI present and checks what enabling sets
 * up: the default files, the four tables, the commands, the Vault economy service and the
 * placeholder expansion. It then closes the server and checks that disabling shut the database
 * pool and unregistered the expansion.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.economy.storage.DatabaseManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path folder;

    @Test
    void enablingOnSqliteSetsEverythingUpAndDisablingClosesThePool() throws Exception {
        TestServer test = new TestServer(folder).start();
        File data = test.dataFolder();
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "messages.yml").isFile());

        Set<String> tables = new HashSet<>();
        // The tables are listed straight from economy.db through SQLite's sqlite_master catalogue,
        // without going through the plugin.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "economy.db"));
             ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
        }
        assertTrue(tables.containsAll(List.of("jpeconomy_accounts", "jpeconomy_transactions",
                "jpeconomy_banknotes", "jpeconomy_currencies")), tables::toString);
        for (String command : List.of("balance", "pay", "payrequest", "paytoggle", "baltop", "withdraw", "eco")) {
            assertNotNull(test.plugin.getCommand(command), command);
        }
        assertNotNull(test.server.getServicesManager().load(Economy.class));
        assertNotNull(PlaceholderExpansion.registered("jpeconomy"));

        // The private databaseManager field is read by reflection so the manager can still be
        // reached after close.
        Field field = JPEconomy.class.getDeclaredField("databaseManager");
        field.setAccessible(true);
        DatabaseManager database = (DatabaseManager) field.get(test.plugin);
        test.close();
        // getConnection throwing after close shows the connection pool has been shut.
        assertThrows(Exception.class, database::getConnection);
        assertNull(PlaceholderExpansion.registered("jpeconomy"));
    }
}
