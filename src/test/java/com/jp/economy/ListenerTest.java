/*
 * Checks what happens when a player joins and when a held banknote is used. Joining creates an
 * account with the $100.00 start balance and, with gems enabled, a gems wallet row in the SQLite
 * file economy.db in the plugin's data folder. A withdrawn banknote pays out once, survives a
 * refused redemption and is taken from a stack one note at a time. Balances are read from the
 * account service, and wallet rows are read straight from the database.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenerTest {
    @TempDir
    Path folder;

    /**
     * Looks the account up by the UUID the stub server gives for the name, so tests need no Player
     * object.
     */
    private static BigDecimal balance(TestServer test, String name) {
        return test.plugin.accounts().balance(Server.uuidOf(name));
    }

    /**
     * Counts the gems rows for the player directly in the database. 0 means no row yet and −1
     * means a failed query, so a wait on "== 1" keeps polling in both cases.
     */
    private static int walletRows(TestServer test, String name) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.dataFolder() + "/economy.db");
             PreparedStatement query = connection.prepareStatement(
                     "SELECT COUNT(*) FROM jpeconomy_currencies WHERE uuid = ? AND currency = 'gems'")) {
            query.setString(1, Server.uuidOf(name).toString());
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        } catch (SQLException error) {
            return -1;
        }
    }

    @Test
    void aJoiningPlayerGetsAnAccountAndAWalletButNoBalanceMessageByDefault() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            test.run("join Steve");
            assertEquals(0, new BigDecimal("100").compareTo(balance(test, "Steve")));
            assertNotNull(test.plugin.accounts().account("Steve"));
            assertEquals(List.of(), test.said("Steve"));
            // The wallet row is awaited rather than checked once, as it may be written after the
            // join line returns.
            TestServer.await(() -> walletRows(test, "Steve") == 1, "the gems wallet row");
        }
    }

    @Test
    void balanceOnJoinShowsTheBalanceAsBalanceDoes() throws Exception {
        try (TestServer test = new TestServer(folder).set("features.balance-on-join", true)
                .set("currencies.gems.enabled", true).start()) {
            test.run("join Steve");
            assertEquals(List.of("Economy » Balance: $100.00", "Gems: 0 Gems"), test.said("Steve"));
        }
    }

    @Test
    void aWithdrawnNoteIsRedeemedOnceAndACopyPaysNothing() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /withdraw 25");
            ItemStack note = test.player("Steve").getInventory().getItemInMainHand();
            // The clone keeps every detail of the note, so it stands for a duplicated item that
            // must not pay a second time.
            ItemStack copy = note.clone();
            test.run("inv Steve");
            test.assertSaid("Steve", "PAPER x1 \"Banknote: $25.00\" | Worth $25.00 | Signed by Steve");
            test.assertSaid("Steve", "| Right-click to redeem (glowing)");
            // Withdrawing 25 leaves 100−25=75 until the note is redeemed.
            assertEquals(0, new BigDecimal("75").compareTo(balance(test, "Steve")));

            test.run("use Steve");
            test.assertSaid("Steve", "You redeemed a banknote worth $25.00. Balance: $100.00");
            assertNull(test.player("Steve").getInventory().getItemInMainHand());

            // The copy is put back in the hand through test.sync, and redeeming it must fail and
            // leave the balance at 100.
            test.sync(() -> test.player("Steve").getInventory().setItemInMainHand(copy));
            test.run("use Steve");
            test.assertSaid("Steve", "already been redeemed");
            assertEquals(0, new BigDecimal("100").compareTo(balance(test, "Steve")));
        }
    }

    @Test
    void aNoteRefusedAtTheMaximumBalanceStaysAndCanBeRedeemedLater() throws Exception {
        try (TestServer test = new TestServer(folder).set("max-balance", 100).start()) {
            // With max-balance 100, withdrawing 40 leaves 60 and the give brings it back to 100,
            // so redeeming would reach 140 and is refused.
            test.run("join Steve", "Steve: /withdraw 40", "/eco give Steve 40", "use Steve");
            test.assertSaid("Steve", "over the maximum balance");
            assertNotNull(test.player("Steve").getInventory().getItemInMainHand());
            assertEquals(0, new BigDecimal("100").compareTo(balance(test, "Steve")));

            // Taking 40 drops the balance to 60, so the same note now fits: 60+40=100, exactly at
            // the maximum.
            test.run("/eco take Steve 40", "use Steve");
            test.assertSaid("Steve", "You redeemed a banknote worth $40.00");
            assertNull(test.player("Steve").getInventory().getItemInMainHand());
        }
    }

    @Test
    void oneNoteOfAStackIsRedeemed() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /withdraw 10");
            // Raising the hand stack to two notes checks that one use consumes one note and leaves
            // the other in the hand.
            test.sync(() -> test.player("Steve").getInventory().getItemInMainHand().setAmount(2));
            test.run("use Steve");
            assertEquals(1, test.player("Steve").getInventory().getItemInMainHand().getAmount());
        }
    }
}
