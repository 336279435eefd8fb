/*
 * Checks the Vault Economy provider the plugin registers, loading it from the services manager and
 * calling it on the main thread. It covers balances read and changed by player and by name,
 * formatting and account creation. It also checks that refused changes leave the balance alone and
 * that banks answer NOT_IMPLEMENTED. A closing /balance confirms the changes reached the plugin's
 * own accounts.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plays another plugin that finds the economy through the services manager. */
class VaultTest {
    @TempDir
    Path folder;

    @Test
    void anotherPluginReadsAndChangesBalances() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve");
            Economy economy = test.server.getServicesManager().load(Economy.class);
            Player steve = test.player("Steve");
            test.sync(() -> {
                // has is true at exactly the balance: 100 passes and 100.01 fails, and the name
                // form reaches the same account.
                assertTrue(economy.has(steve, 100));
                assertFalse(economy.has("Steve", 100.01));
                assertEquals(100.0, economy.getBalance(steve));
                EconomyResponse deposit = economy.depositPlayer(steve, 25.5);
                assertTrue(deposit.transactionSuccess());
                assertEquals(125.5, deposit.balance);
                // The lower-case "steve" reaches Steve's account, and 125.5 less 20 leaves 105.5.
                assertEquals(105.5, economy.withdrawPlayer("steve", 20).balance);
                assertEquals("$1,234.50", economy.format(1234.5));
                // Zed never joined, so the first createPlayerAccount makes the account and the
                // second returns false because it already exists.
                Player zed = new Player(test.server, "Zed");
                assertTrue(economy.createPlayerAccount(zed));
                assertFalse(economy.createPlayerAccount(zed));
                assertTrue(economy.hasAccount(zed));
            });
            test.run("Steve: /balance");
            test.assertSaid("Steve", "Balance: $105.50");
        }
    }

    @Test
    void refusalsFailWithTheBalanceUnchangedAndBanksAreNotImplemented() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve");
            Economy economy = test.server.getServicesManager().load(Economy.class);
            Player steve = test.player("Steve");
            test.sync(() -> {
                // 500 is more than the balance of 100, so the withdrawal fails and the response
                // still reports 100.
                EconomyResponse tooMuch = economy.withdrawPlayer(steve, 500);
                assertEquals(ResponseType.FAILURE, tooMuch.type);
                assertEquals(100.0, tooMuch.balance);
                // Negative and NaN amounts are refused, and a name with no account fails with its
                // own error message.
                assertEquals(ResponseType.FAILURE, economy.withdrawPlayer(steve, -1).type);
                assertEquals(ResponseType.FAILURE, economy.depositPlayer(steve, Double.NaN).type);
                assertEquals(ResponseType.FAILURE, economy.depositPlayer("Nobody", 5).type);
                assertEquals("That player has no account.", economy.withdrawPlayer("Nobody", 5).errorMessage);
                assertEquals(100.0, economy.getBalance(steve));
                assertEquals(ResponseType.NOT_IMPLEMENTED, economy.createBank("bank", steve).type);
            });
        }
    }
}
