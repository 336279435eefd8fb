/*
 * Checks tab completions by sending console "tab" lines as Steve and comparing each suggestion
 * list, in order, with the gems currency enabled.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabCompleteTest {
    @TempDir
    Path folder;

    @Test
    void everyCommandCompletesItsNextWord() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true)
                .set("currencies.shards.payable", false).start()) {
            test.run("join Steve", "join Alex", "tab Steve /pay ", "tab Steve /pay Alex ", "tab Steve /pay Alex 5 ",
                    "tab Steve /balance a", "tab Steve /payrequest Alex ", "tab Steve /payrequest accept ",
                    "tab Steve /withdraw 1", "tab Steve /baltop ", "tab Steve /eco ", "tab Steve /eco give ",
                    "tab Steve /eco give Alex 5 ", "tab Steve /eco reset Alex ", "tab Steve /paytoggle ");
            // Typed text filters the choices: "1" keeps 100, 1k and 10k, and "a" matches Alex
            // whatever the case. With shards set not payable, /pay offers only gems while /eco
            // lists both, and accept with no request pending offers nothing.
            assertEquals(List.of("tab: Steve, Alex, confirm", "tab: 100, 1k, 10k", "tab: gems", "tab: Alex",
                    "tab: 100, 1k, 10k", "tab: ", "tab: 100, 1k, 10k", "tab: 1, 2, 3, gems, shards",
                    "tab: give, take, set, reset, history, reload", "tab: Steve, Alex, *", "tab: gems, shards",
                    "tab: gems, shards", "tab: "), test.said("Steve"));
        }
    }

    @Test
    void aCurrencyCommandCompletesSubcommandsNamesAndAmounts() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true).start()) {
            // Before op, /gems offers the player subcommands and names; after op Steve, "g"
            // completes to give, whose next word offers names and *. Currency amounts start at 10,
            // unlike the dollar ones.
            test.run("join Steve", "join Alex", "tab Steve /gems ", "tab Steve /gems pay ", "tab Steve /gems pay Alex ",
                    "op Steve", "tab Steve /gem g", "tab Steve /gems give ");
            assertEquals(List.of("tab: pay, top, help, Steve, Alex", "tab: Steve, Alex", "tab: 10, 100, 1k",
                    "tab: give", "tab: Steve, Alex, *"), test.said("Steve"));
        }
    }
}
