/*
 * Checks that turning payments off survives a restart: the second server opens the same temporary
 * folder, so Alex still refuses Steve's first /pay, and a second /paytoggle lets the next payment
 * through.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayToggleTest {
    @TempDir
    Path folder;

    @Test
    void turningPaymentsOffIsKeptAcrossARestart() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Alex", "Alex: /paytoggle");
            assertEquals(List.of("Economy » You no longer accept payments."), test.said("Alex"));
        }
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "join Alex", "Steve: /pay Alex 5", "Alex: /paytoggle", "Steve: /pay Alex 5");
            // $95.00 is Steve's starting 100 less the 5 paid.
            assertEquals(List.of("Economy » Alex does not accept payments.",
                    "Economy » You paid $5.00 to Alex. Balance: $95.00"), test.said("Steve").subList(0, 2));
            test.assertSaid("Alex", "You now accept payments.");
        }
    }
}
