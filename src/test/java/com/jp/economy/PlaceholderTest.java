/*
 * Expands %...% placeholders through the console's papi line and checks what the plugin's
 * expansion answers for balances, ranks, top-list entries and the payment setting, both for the
 * main balance and for an extra currency. Each test runs /baltop refresh before asking for rank or
 * top entries.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderTest {
    @TempDir
    Path folder;

    @Test
    void balanceRankAndTopPlaceholders() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            // Alex gets 1234.5 on top of the starting 100, giving 1334.50; Alex's /paytoggle makes
            // accepts_payments false for Alex while Steve's stays true.
            test.run("join Steve", "join Alex", "/eco give Alex 1234.5", "Alex: /paytoggle", "/baltop refresh");
            test.run("papi Alex %jpeconomy_balance% %jpeconomy_balance_formatted% %jpeconomy_balance_short% "
                    + "%jpeconomy_balance_commas% %jpeconomy_rank% %jpeconomy_accepts_payments%",
                    "papi Steve %jpeconomy_top_name_1% %jpeconomy_top_balance_1% %jpeconomy_top_name_9% "
                    + "%jpeconomy_accepts_payments% %jpeconomy_nope% %other_thing%");
            // The short form divides by a thousand, so 1334.50 becomes $1.33K; Alex is rank 1 as
            // the richer of the two players.
            assertEquals(List.of("papi: 1334.50 $1,334.50 $1.33K 1,334.50 1 false"), test.said("Alex"));
            // Entry 9 is past the two players and gives "-"; an unknown jpeconomy key and another
            // identifier stay as typed.
            assertEquals(List.of("papi: Alex $1,334.50 - true %jpeconomy_nope% %other_thing%"), test.said("Steve"));
        }
    }

    @Test
    void currencyPlaceholdersComeAsLegacyColourText() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true)
                .set("currencies.gems.format", "<aqua>{amount}</aqua> {name}").start()) {
            test.run("join Steve", "/eco give Steve 1500 gems", "/baltop refresh");
            // The refresh may finish after the command returns, so the test waits until the gems
            // top list has an entry.
            TestServer.await(() -> !test.plugin.currencies().top(test.plugin.currencies().get("gems")).isEmpty(), "gems top");
            test.run("papi Steve %jpeconomy_gems% %jpeconomy_gems_formatted% %jpeconomy_gems_commas% "
                    + "%jpeconomy_gems_top_name_1% %jpeconomy_gems_top_balance_1% %jpeconomy_gems_top_name_2% "
                    + "%jpeconomy_gems_rank% %jpeconomy_gems_nope%");
            // The format's <aqua> tag comes back as §b…§r legacy codes around 1,500, while the raw
            // %jpeconomy_gems% has no thousands comma.
            assertEquals(List.of("papi: 1500 §b1,500§r Gems 1,500 Steve §b1,500§r Gems - 1 %jpeconomy_gems_nope%"),
                    test.said("Steve"));
        }
    }
}
