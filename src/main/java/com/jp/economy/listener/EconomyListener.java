/*
 * Reacts to players: on join their account and their wallets in the extra currencies are made (and,
 * with MySQL, reloaded from the shared database), and the balance is shown when
 * features.balance-on-join is on. A right click with a banknote in the main hand claims the note
 * in the database on the writer thread; back on the main thread the amount is paid in and one note
 * leaves the hand, or the claim is undone when the deposit is refused.
 */
package com.jp.economy.listener;

import com.jp.economy.JPEconomy;
import com.jp.economy.model.Account;
import com.jp.economy.model.TransactionType;
import com.jp.economy.service.AccountService;
import com.jp.economy.service.BanknoteService;
import com.jp.economy.util.Money;
import com.jp.economy.util.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class EconomyListener implements Listener {

    private final JPEconomy plugin;

    public EconomyListener(JPEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Account account = plugin.accounts().getOrCreate(player.getUniqueId(), player.getName());
        plugin.currencies().ensureAll(player.getUniqueId());
        // Another server of the network may have changed the stored balances, so both are read
        // again (a no-op on SQLite, where this all runs at once). The account is read last because
        // its future completes on the main thread, and only then are the join lines sent, so they
        // show what the database holds.
        plugin.currencies().refreshFromDatabase(player.getUniqueId())
                .thenCompose(read -> plugin.accounts().refreshFromDatabase(player.getUniqueId()))
                .thenRun(() -> {
                    if (plugin.settings().isJoinBalanceMessage()) {
                        plugin.messages().send(player, "balance.self",
                                "balance", plugin.accounts().formatUnits(account.balance()));
                        plugin.currencyCommands().balanceLines(player, player.getUniqueId());
                    }
                });
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The event comes once for each hand; only the main hand counts, so one click never
        // redeems twice, and left clicks are ignored.
        if (event.getHand() != EquipmentSlot.HAND
                || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        BanknoteService.Note note = plugin.banknotes().read(event.getItem());
        if (note == null) {
            return;
        }
        // Cancelled at once, so the note is not also used on a block while the claim is pending.
        event.setCancelled(true);
        Player player = event.getPlayer();
        AccountService accounts = plugin.accounts();
        // The claim runs on the writer thread and is answered on the main thread; -1 means the
        // note is unknown or was already redeemed.
        accounts.redeemBanknote(note.id(), player.getUniqueId()).thenAccept(units -> {
            if (units == AccountService.REDEEM_FAILED) {
                plugin.messages().send(player, "error.banknote-failed");
                return;
            }
            if (units < 0) {
                plugin.messages().send(player, "error.banknote-redeemed");
                return;
            }
            // The note must still be in the hand that clicked it, or it would be paid and kept.
            ItemStack hand = player.getInventory().getItemInMainHand();
            BanknoteService.Note held = plugin.banknotes().read(hand);
            if (held == null || !held.id().equals(note.id())) {
                accounts.restoreBanknote(note.id());
                return;
            }
            Account account = accounts.getOrCreate(player.getUniqueId(), player.getName());
            AccountService.Result result = accounts.deposit(account, Money.fromUnits(units),
                    TransactionType.BANKNOTE_REDEEM, null, "banknote");
            if (!result.success()) {
                // Refused, for example at the maximum balance: the note stays and can be redeemed later.
                accounts.restoreBanknote(note.id());
                plugin.messages().send(player, result.errorKey(),
                        "balance", accounts.format(result.balance()), "player", player.getName());
                return;
            }
            // One note of a stack is used up.
            if (hand.getAmount() > 1) {
                hand.setAmount(hand.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
            plugin.messages().send(player, "banknote.redeemed",
                    "amount", plugin.banknotes().describe(note), "balance", accounts.format(result.balance()));
            Sounds.play(player, plugin.settings().getSound("redeem", "ENTITY_PLAYER_LEVELUP"));
        });
    }
}
