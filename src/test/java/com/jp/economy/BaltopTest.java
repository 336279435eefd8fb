package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaltopTest {
    @TempDir
    Path folder;

    @Test
    void ranksPagesTheTopThreeAndTheOwnLine() throws Exception {
        try (TestServer test = new TestServer(folder).set("baltop.per-page", 2).set("baltop.exclude", List.of("Admin"))
                .start()) {
            test.run("join Admin", "join Steve", "join Alex", "join Cara", "/eco give Admin 9000", "/eco give Steve 300",
                    "/eco give Alex 200", "/baltop refresh", "Steve: /baltop refresh", "Cara: /baltop");
            test.assertSaid("Steve", "--- Richest players");
            test.assertSaid("console", "Refreshing the top lists.");
            assertEquals(List.of("--- Richest players (page 1/2) ---", "1. Steve: $400.00", "2. Alex: $300.00",
                    "You are #3 with $100.00.", "Page 1/2. Next: /baltop 2, previous: /baltop 1"), test.said("Cara"));
            test.run("Cara: /baltop 9");
            assertEquals(List.of("--- Richest players (page 2/2) ---", "3. Cara: $100.00",
                    "You are #3 with $100.00.", "Page 2/2. Next: /baltop 2, previous: /baltop 1"), test.said("Cara"));
            test.run("Admin: /baltop 0");
            test.assertSaid("Admin", "You are not ranked. Balance: $9,100.00");
            test.assertSaid("Admin", "page 1/2");
        }
    }

    @Test
    void aCurrencyHasItsOwnTopList() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            test.run("join Steve", "join Alex", "/eco give Alex 7 gems", "/baltop refresh");
            TestServer.await(() -> !test.plugin.currencies().top(test.plugin.currencies().get("gems")).isEmpty(), "gems top");
            test.run("Steve: /baltop gems");
            assertEquals(List.of("--- Top Gems (page 1/1) ---", "1. Alex: 7 Gems", "2. Steve: 0 Gems",
                    "You are #2 with 0 Gems.", "Next: /baltop gems 1, previous: /baltop gems 1"), test.said("Steve"));
        }
    }
}
