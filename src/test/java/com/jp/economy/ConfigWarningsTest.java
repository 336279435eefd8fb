package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigWarningsTest {
    @TempDir
    Path folder;

    private static int times(String log, String text) {
        return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void eachProblemWarnsOnceAtTheStartAndOnceOnReload() throws Exception {
        try (TestServer test = new TestServer(folder).set("storage.type", "FOO").set("banknotes.material", "UNOBTAINIUM")
                .set("currencies.Gold Coin.name-plural", "Gold").start()) {
            List<String> warnings = List.of("storage.type must be SQLITE or MYSQL. Using SQLITE.",
                    "banknotes.material is not a valid material. Using PAPER.", "currencies.Gold Coin is skipped");
            for (String warning : warnings) {
                assertEquals(1, times(test.log(), "[WARNING] [JPEconomy] JPEconomy config warning during startup: " + warning),
                        test::log);
            }
            test.run("/eco reload", "join Steve", "Steve: /withdraw 5", "inv Steve");
            for (String warning : warnings) {
                assertEquals(1, times(test.log(), "config warning during reload: " + warning), test::log);
            }
            test.assertSaid("Steve", "slot 0: PAPER x1");
        }
    }

    @Test
    void theNetworkOnSqliteWarnsAndEverythingElseWorks() throws Exception {
        try (TestServer test = new TestServer(folder).set("network.enabled", true).set("pay.allow-offline", false).start()) {
            assertTrue(test.log().contains("network is on but storage is not MYSQL"));
            test.run("join Steve", "join Alex", "Steve: /pay Alex 5", "quit Alex", "Steve: /pay Alex 5");
            assertEquals(List.of("Economy » You paid $5.00 to Alex. Balance: $95.00", "sound ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0",
                    "Economy » Alex is not online."), test.said("Steve"));
        }
    }
}
