package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalanceTest {
    @TempDir
    Path folder;

    @Test
    void ownAndOtherBalancesWithALinePerShownCurrency() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true)
                .set("currencies.coins.name-plural", "Coins").set("currencies.coins.show-in-balance", false).start()) {
            test.run("join Steve", "join Alex", "/eco give Alex 5 gems", "Steve: /balance");
            assertEquals(List.of("Economy » Balance: $100.00", "Gems: 0 Gems"), test.said("Steve"));
            test.run("Steve: /balance alex");
            assertEquals(List.of("Economy » Alex's balance: $100.00", "Gems: 5 Gems"), test.said("Steve"));
            test.run("Steve: /balance Nobody");
            assertEquals(List.of("Economy » No player named Nobody has an account."), test.said("Steve"));
            test.run("/balance");
            test.assertSaid("console", "Only players can do that.");
        }
    }
}
