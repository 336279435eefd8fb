/*
 * Checks /withdraw, which turns part of a balance into a banknote item. A successful withdrawal
 * lowers the balance and puts a note of the configured material in the main hand, while a request
 * that is too large, too small or has no room for the note leaves the balance as it was.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WithdrawTest {
    @TempDir
    Path folder;

    @Test
    void aBanknoteLeavesTheBalanceAsAnItemWorthTheAmount() throws Exception {
        try (TestServer test = new TestServer(folder).set("banknotes.material", "EMERALD").start()) {
            // 1.5k is read as 1500, more than the starting 100, so it is refused.
            test.run("join Steve", "Steve: /withdraw 1.5k");
            test.assertSaid("Steve", "You do not have enough money. Balance: $100.00");
            test.run("Steve: /withdraw 40");
            assertEquals(List.of("Economy » You withdrew a banknote worth $40.00. Balance: $60.00",
                    "sound ITEM_BOOK_PAGE_TURN 1.0 1.0"), test.said("Steve"));
            ItemStack note = test.player("Steve").getInventory().getItemInMainHand();
            assertEquals(Material.EMERALD, note.getType());
            // Units are the amount times 10,000, so $40.00 is 400,000 units.
            assertEquals(400_000L, test.plugin.banknotes().read(note).units());
        }
    }

    @Test
    void theMinimumAndAFullInventoryStopAWithdrawal() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /withdraw 0.5");
            assertEquals(List.of("Economy » A banknote must be worth at least $1.00."), test.said("Steve"));
            test.sync(() -> {
                // Slots 0 to 35 fill all 36 storage slots, leaving no room for the note.
                for (int slot = 0; slot < 36; slot++) {
                    test.player("Steve").getInventory().setItem(slot, new ItemStack(Material.STONE));
                }
            });
            test.run("Steve: /withdraw 5", "Steve: /balance");
            assertEquals(List.of("Economy » Your inventory is full.", "Economy » Balance: $100.00"), test.said("Steve"));
        }
    }
}
