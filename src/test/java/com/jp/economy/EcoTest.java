/*
 * Drives the /eco admin command through a TestServer and checks the exact chat lines that the
 * console and the affected players receive. Each test starts a fresh server in its own temporary
 * folder and feeds it scripted lines: "join Name", console commands, or "Name: /command" for a
 * player. It then compares the collected output. The lists compared after a second run hold only
 * lines printed since the previous said call, so each comparison starts fresh.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcoTest {
    @TempDir
    Path folder;

    @Test
    void giveTakeSetAndResetTellTheAdminAndThePlayer() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            // Steve joins with $100.00, so the steps give 100+50=150, then 150−20=130, then a set
            // to 70, then a reset back to the $100.00 start.
            test.run("join Steve", "/eco give Steve 50", "/eco take Steve 20", "/eco set Steve 70", "/eco reset Steve");
            assertEquals(List.of("Economy » Gave $50.00 to Steve. Balance: $150.00",
                    "Economy » Took $20.00 from Steve. Balance: $130.00",
                    "Economy » Set Steve's balance to $70.00. Balance: $70.00",
                    "Economy » Reset Steve's balance to $100.00."), test.said("console"));
            // There is no line for the reset here, because only give, take and set are reported to
            // the player.
            assertEquals(List.of("Economy » You were given $50.00. Balance: $150.00",
                    "Economy » $20.00 was taken from you. Balance: $130.00",
                    "Economy » Your balance was set to $70.00. Balance: $70.00"), test.said("Steve"));
            // The take of 500 fails against the $100.00 left after the reset. The last line is
            // Steve, who lacks the permission, running /eco himself, so his refusal goes to him
            // and not to the console.
            test.run("/eco take Steve 500", "/eco give Nobody 5", "/eco give Steve x", "Steve: /eco give Steve 5");
            assertEquals(List.of("Economy » You do not have enough money. Balance: $100.00",
                    "Economy » No player named Nobody has an account.",
                    "Economy » x is not a valid amount."), test.said("console"));
            assertEquals(List.of("Economy » You do not have permission to do that."), test.said("Steve"));
        }
    }

    @Test
    void everyoneOnlineAndExtraCurrencies() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            // "*" targets each online player, here Steve and Alex. Alex gets 3 gems, loses 1
            // (3−1=2) and is reset to the gems start of 0, while an unknown currency name lists
            // the enabled ones.
            test.run("join Steve", "join Alex", "/eco give * 10", "/eco give * 3 gems", "/eco take Alex 1 gems",
                    "/eco reset Alex gems", "/eco give Alex 1 rubies", "/eco");
            // Bare /eco prints a help block, and only its header is checked, which is why the list
            // is cut to the first six lines.
            assertEquals(List.of("Economy » Did give $10.00 for 2 online players.",
                    "Economy » Did give 3 Gems for 2 online players.",
                    "Economy » Took 1 Gem from Alex. Balance: 2 Gems",
                    "Economy » Reset Alex's balance to 0 Gems.",
                    "Economy » No currency named rubies. Currencies: gems",
                    "--- /eco ---"), test.said("console").subList(0, 6));
            test.assertSaid("Alex", "You were given 3 Gems. Gems: 3 Gems");
        }
    }

    @Test
    void historyShowsInsAndOutsWithTypesNotesAndPages() throws Exception {
        try (TestServer test = new TestServer(folder).set("transactions.history-per-page", 2)
                .set("pay.tax-percent", 10).start()) {
            test.run("join Steve", "join Alex", "/eco give Steve 5", "Steve: /pay Alex 10", "Alex: /pay Steve 20");
            test.run("/eco history Steve");
            List<String> page1 = test.said("console");
            assertEquals("--- History of Steve (page 1) ---", page1.get(0));
            assertEquals(List.of("+$18.00 Payment from Alex tax $2.00", "-$9.00 Payment to Alex tax $1.00"),
                    List.of(page1.get(1).substring(12).trim(), page1.get(2).substring(12).trim()));
            assertEquals("Next page: /eco history Steve 2", page1.get(3));
            test.run("/eco history Steve 2");
            assertEquals("+$5.00 Admin give from CONSOLE", test.said("console").get(1).substring(12).trim());
            test.run("/eco history Steve 3", "/eco history Nobody");
            assertEquals(List.of("Economy » Steve has no transactions.", "Economy » No player named Nobody has an account."),
                    test.said("console"));
        }
    }

    @Test
    void reloadAppliesAChangedValueAndANewlyEnabledCurrencyWithItsCommand() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            // Before the reload gems is disabled, so the /gems command does not exist for Steve.
            test.run("join Steve", "Steve: /gems");
            test.assertSaid("Steve", "Unknown command");
            // The config is edited on disk, so only /eco reload can carry the new symbol and the
            // gems currency into the running plugin.
            File file = new File(test.dataFolder(), "config.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("currency.symbol", "€");
            config.set("currencies.gems.enabled", true);
            config.save(file);
            test.run("/eco reload", "Steve: /balance", "Steve: /gems");
            assertEquals(List.of("Economy » JPEconomy reloaded."), test.said("console"));
            // /balance now prints the euro symbol and lists the newly enabled gems wallet, and
            // /gems answers instead of being unknown.
            assertEquals(List.of("Economy » Balance: €100.00", "Gems: 0 Gems", "Economy » Your Gems: 0 Gems"),
                    test.said("Steve"));
        }
    }
}
