package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.economy.service.CurrencyService;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CurrencyCommandTest {
    @TempDir
    Path folder;

    @Test
    void aCurrencysOwnCommandShowsPaysAndListsItsBalances() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            test.run("join Steve", "join Alex", "/eco give Steve 10 gems", "Steve: /gems", "Steve: /gem alex",
                    "Steve: /gems pay Alex 4", "Steve: /gems pay Alex", "Alex: /gems give Alex 5");
            assertEquals(List.of("Economy » Your Gems: 10 Gems", "Economy » Alex's Gems: 0 Gems",
                    "Economy » You sent 4 Gems to Alex. Balance: 6 Gems", "sound ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0",
                    "Economy » Usage: /gems pay <player> <amount>"), test.said("Steve").subList(1, 6));
            test.assertSaid("Alex", "You received 4 Gems from Steve. Balance: 4 Gems");
            test.assertSaid("Alex", "You do not have permission to do that.");

            test.run("op Steve", "Steve: /gems take Alex 1", "Steve: /gems set Alex 9", "Steve: /gems help", "Alex: /gems help");
            assertEquals(List.of("Economy » Took 1 Gem from Alex. Balance: 3 Gems",
                    "Economy » Set Alex's balance to 9 Gems. Balance: 9 Gems",
                    "--- /gems: Gems ---", "/gems [player]: a balance", "/gems pay <player> <amount>",
                    "/gems top [page]", "/gems give|take|set <player|*> <amount>"), test.said("Steve"));
            test.assertSaid("Alex", "/gems top [page]");
            test.assertNotSaid("Alex", "give|take|set");

            // Another plugin's transfer of a negative amount is refused and moves nothing.
            CurrencyService currencies = test.plugin.currencies();
            assertEquals("error.invalid-amount", currencies.transfer(test.plugin.accounts().account("Steve"),
                    test.plugin.accounts().account("Alex"), currencies.get("gems"), new BigDecimal("-5")).errorKey());
            test.run("Steve: /gems");
            assertEquals(List.of("Economy » Your Gems: 6 Gems"), test.said("Steve"));

            test.run("/baltop refresh");
            TestServer.await(() -> test.plugin.currencies().top(test.plugin.currencies().get("gems")).size() == 2, "gems top");
            test.run("Alex: /gems top 5");
            assertEquals(List.of("--- Top Gems (page 1/1) ---", "1. Alex: 9 Gems", "2. Steve: 6 Gems",
                    "You are #1 with 9 Gems.", "Next: /gems top 1, previous: /gems top 1"), test.said("Alex"));
        }
    }

    @Test
    void aNameAnotherPluginHoldsIsLeftToIt() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            Command other = new Command("gems", "", "/gems", List.of()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    sender.sendMessage(Component.text("the other plugin's gems"));
                    return true;
                }
            };
            test.sync(() -> {
                test.plugin.currencyCommands().unregister();
                test.server.getCommandMap().register("other", other);
            });
            test.run("/eco reload", "join Steve", "Steve: /gems", "Steve: /gem", "Steve: /baltop gems");
            assertTrue(test.log().contains("/gems is already used; gems still works with /eco, /pay and /baltop."));
            assertEquals("the other plugin's gems", test.said("Steve").get(0));
            assertEquals("Unknown command. Type \"/help\" for help.", test.said("Steve").get(1));
            test.assertSaid("Steve", "The top list is empty.");
        }
    }
}
