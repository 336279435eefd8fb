/*
 * Tests /pay on a running server, and tests Money.parse and AccountService.transfer directly. The
 * cases cover the messages and sounds on both sides, tax, minimum amounts, cooldown, the payment
 * toggle with op bypass, online-only mode, confirmation of large payments and extra currencies.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jp.economy.service.AccountService;
import com.jp.economy.util.Money;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayTest {
    @TempDir
    Path folder;

    private static String balance(TestServer test, String name) {
        // Reduces the balance to its shortest plain form, for instance 110.00 to "110", so the
        // comparisons ignore scale.
        return test.plugin.accounts().balance(Server.uuidOf(name)).stripTrailingZeros().toPlainString();
    }

    @Test
    void aPaymentMovesMoneyAndTellsBothPlayers() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "join Alex", "Steve: /pay Alex 25");
            // Each side also gets a sound line: the payer a pickup sound, and the receiver a pling
            // at pitch 1.6.
            assertEquals(List.of("Economy » You paid $25.00 to Alex. Balance: $75.00",
                    "sound ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.0"), test.said("Steve"));
            assertEquals(List.of("Economy » You received $25.00 from Steve. Balance: $125.00",
                    "sound BLOCK_NOTE_BLOCK_PLING 1.0 1.6"), test.said("Alex"));
        }
    }

    @Test
    void typedAmountsAcceptSuffixesAndGroupingButNothingNegativeOrUnreadable() {
        // Typed amounts accept a k suffix (1.5k = 1500), comma grouping and a leading dollar sign.
        // Negative and non-numeric text give null, and so does empty text.
        assertEquals(0, new BigDecimal("1500").compareTo(Money.parse("1.5k")));
        assertEquals(0, new BigDecimal("1000").compareTo(Money.parse("1,000")));
        assertEquals(0, new BigDecimal("250").compareTo(Money.parse("$250")));
        assertNull(Money.parse("-5"));
        assertNull(Money.parse("abc"));
        assertNull(Money.parse(""));
    }

    @Test
    void taxMinimumSelfAndNotEnoughMoney() throws Exception {
        try (TestServer test = new TestServer(folder).set("pay.tax-percent", 5).set("pay.min-amount", 1).start()) {
            // Tax is 5% of the 1,000 sent, so Alex gets 950 while Steve pays the full 1,000 and
            // keeps 100+2000−1000=1,100.
            test.run("join Steve", "join Alex", "/eco give Steve 2000", "Steve: /pay Alex 1,000");
            test.assertSaid("Steve", "Tax: $50.00. $950.00 was received.");
            test.assertSaid("Alex", "You received $950.00 from Steve. Balance: $1,050.00");
            // All five attempts fail. 0.5 is below the minimum of 1, the second is a self-payment,
            // 5000 is more than the 1,100 held, abc is unreadable, and the missing amount brings
            // the usage line.
            test.run("Steve: /pay Alex 0.5", "Steve: /pay Steve 5", "Steve: /pay Alex 5000", "Steve: /pay Alex abc",
                    "Steve: /pay Alex");
            assertEquals(List.of("Economy » The smallest amount you can pay is $1.00.",
                    "Economy » You cannot pay yourself.",
                    "Economy » You do not have enough money. Balance: $1,100.00",
                    "Economy » abc is not a valid amount.",
                    "Economy » Usage: /pay <player> <amount> [currency] or /pay confirm"), test.said("Steve"));
            assertEquals("1100", balance(test, "Steve"));
            // Another plugin's transfer of a negative amount is refused and moves nothing.
            AccountService accounts = test.plugin.accounts();
            // Called as another plugin would call it, the transfer checks the amount itself, so
            // the negative value comes back with an error key and the balance stays 1,100.
            assertEquals("error.invalid-amount", accounts.transfer(accounts.account("Steve"),
                    accounts.account("Alex"), new BigDecimal("-5"), BigDecimal.ZERO).errorKey());
            assertEquals("1100", balance(test, "Steve"));
        }
    }

    @Test
    void theCooldownHoldsBackAPlayerButNotAnOp() throws Exception {
        try (TestServer test = new TestServer(folder).set("pay.cooldown-seconds", 60).start()) {
            // The second payment lands inside the 60-second cooldown. After op the third goes
            // through, so Alex has 100+5+5=110.
            test.run("join Steve", "join Alex", "Steve: /pay Alex 5", "Steve: /pay Alex 5");
            test.assertSaid("Steve", "Wait 60s before paying again.");
            test.run("op Steve", "Steve: /pay Alex 5");
            test.assertSaid("Steve", "You paid $5.00 to Alex.");
            assertEquals("110", balance(test, "Alex"));
        }
    }

    @Test
    void paymentsTurnedOffAreRefusedUnlessTheSenderMayBypass() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "join Alex", "Alex: /paytoggle", "Steve: /pay Alex 5");
            test.assertSaid("Steve", "Alex does not accept payments.");
            // Being op lets Steve pay past Alex's disabled payments.
            test.run("op Steve", "Steve: /pay Alex 5");
            test.assertSaid("Steve", "You paid $5.00 to Alex.");
        }
    }

    @Test
    void withoutOfflinePaymentsOnlyOnlinePlayersCanBePaid() throws Exception {
        try (TestServer test = new TestServer(folder).set("pay.allow-offline", false).start()) {
            test.run("join Steve", "join Alex", "quit Alex", "Steve: /pay Alex 5");
            test.assertSaid("Steve", "Alex is not online.");
            // The name matches regardless of case, so "alex" finds Alex.
            test.run("join Alex", "Steve: /pay alex 5");
            test.assertSaid("Steve", "You paid $5.00 to Alex.");
        }
    }

    @Test
    void aLargePaymentWaitsForOneConfirmation() throws Exception {
        try (TestServer test = new TestServer(folder).set("pay.confirm-above", 50).start()) {
            // An amount of exactly 50 already needs confirmation with confirm-above at 50, and
            // nothing moves until it is confirmed.
            test.run("join Steve", "join Alex", "Steve: /pay Alex 50");
            test.assertSaid("Steve", "Pay $50.00 to Alex? Type /pay confirm within 30 seconds.");
            assertEquals("100", balance(test, "Steve"));
            test.run("Steve: /pay confirm");
            test.assertSaid("Steve", "You paid $50.00 to Alex. Balance: $50.00");
            // The pending payment is used once, so a second confirm finds none.
            test.run("Steve: /pay confirm");
            test.assertSaid("Steve", "You have no payment waiting for confirmation.");
            assertEquals("150", balance(test, "Alex"));
        }
    }

    @Test
    void paymentsInAnExtraCurrency() throws Exception {
        try (TestServer test = new TestServer(folder).set("currencies.gems.enabled", true)
                .set("currencies.gems.pay-min-amount", 3).set("currencies.shards.payable", false).start()) {
            test.run("join Steve", "join Alex", "/eco give Steve 10 gems", "Steve: /pay Alex 4 gems");
            test.assertSaid("Steve", "You sent 4 Gems to Alex. Balance: 6 Gems");
            test.assertSaid("Alex", "You received 4 Gems from Steve. Balance: 4 Gems");
            // 2 gems is below the gems minimum of 3, and 7 is more than the 6 Steve kept after
            // paying 4 of his 10. Shards cannot be paid, and rubies do not exist.
            test.run("Steve: /pay Alex 2 gems", "Steve: /pay Alex 7 gems", "Steve: /pay Alex 1 shards",
                    "Steve: /pay Alex 1 rubies");
            assertEquals(List.of("Economy » The smallest amount you can pay is 3 Gems.",
                    "Economy » You do not have enough Gems. Balance: 6 Gems",
                    "sound ENTITY_VILLAGER_NO 1.0 1.0",
                    "Economy » shards cannot be paid to other players.",
                    "Economy » No currency named rubies. Currencies: gems, shards"), test.said("Steve"));
        }
    }
}
