/*
 * Covers /payrequest, where one player asks another for money and the asked player accepts or
 * denies by a request id. An accepted request pays like /pay, with the same messages and
 * confirmation step. Ids are read from the chat text sent to the asked player.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayRequestTest {
    @TempDir
    Path folder;

    /** The id that the last request told the player to accept. */
    private static String requestId(TestServer test, String name) {
        // Joins the lines said since the last read and takes the first token after "/payrequest
        // accept"; when there is none it returns "none".
        Matcher id = Pattern.compile("/payrequest accept (\\S+)").matcher(String.join("\n", test.said(name)));
        return id.find() ? id.group(1) : "none";
    }

    @Test
    void acceptingARequestPaysTheAsker() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "join Alex", "Alex: /payrequest Steve 20");
            test.assertSaid("Alex", "You asked Steve for $20.00. The request expires in 60s.");
            String id = requestId(test, "Steve");
            test.run("Steve: /payrequest accept " + id);
            // Steve pays the asker, so he keeps 100−20=80.
            test.assertSaid("Steve", "You paid $20.00 to Alex. Balance: $80.00");
            test.assertSaid("Alex", "You received $20.00 from Steve.");
            // The first accept uses the id up, so a second accept finds nothing.
            test.run("Steve: /payrequest accept " + id);
            test.assertSaid("Steve", "That request does not exist or has expired.");
        }
    }

    @Test
    void aLargeAcceptedRequestWaitsForConfirmationAndADeniedOneTellsTheAsker() throws Exception {
        // The cooldown is set to 0 so that Alex can send a second request straight after the
        // first.
        try (TestServer test = new TestServer(folder).set("pay.confirm-above", 50)
                .set("pay.requests.cooldown-seconds", 0).start()) {
            test.run("join Steve", "join Alex", "Alex: /payrequest Steve 60");
            // 60 is above the 50 limit, so accepting only queues the payment until /pay confirm.
            test.run("Steve: /payrequest accept " + requestId(test, "Steve"));
            test.assertSaid("Steve", "Pay $60.00 to Alex? Type /pay confirm");
            test.run("Steve: /pay confirm");
            test.assertSaid("Steve", "You paid $60.00 to Alex.");

            test.run("Alex: /payrequest Steve 5");
            test.run("Steve: /payrequest deny " + requestId(test, "Steve"), "Steve: /payrequest accept wrong");
            assertEquals(List.of("Economy » You declined the request from Alex.",
                    "Economy » That request does not exist or has expired."), test.said("Steve"));
            test.assertSaid("Alex", "Steve declined your request for $5.00.");
            // Alex holds 100+60=160, since the denied request for 5 moved nothing.
            assertEquals(0, test.plugin.accounts().balance(Server.uuidOf("Alex")).compareTo(new java.math.BigDecimal("160")));
        }
    }

    @Test
    void requestsHaveACooldownAndNeedTheOtherPlayerOnline() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            // The second request from Alex succeeds and the third falls inside the default
            // 10-second cooldown. said.get(1) is that success line, which the subList skips.
            test.run("join Steve", "join Alex", "Alex: /payrequest Nobody 5", "Alex: /payrequest Steve 5",
                    "Alex: /payrequest Steve 5", "Alex: /payrequest Steve x", "Alex: /payrequest");
            List<String> said = test.said("Alex");
            assertEquals("Economy » Nobody is not online.", said.get(0));
            assertEquals(List.of("Economy » Wait 10s before sending another request.", "Economy » x is not a valid amount.",
                    "Economy » Usage: /payrequest <player> <amount> or /payrequest accept|deny <id>"),
                    said.subList(2, 5));
        }
    }
}
