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
        // Another server of the network may have changed the stored balances; a no-op on SQLite.
        plugin.accounts().refreshFromDatabase(player.getUniqueId());
        plugin.currencies().refreshFromDatabase(player.getUniqueId());
        if (plugin.settings().isJoinBalanceMessage()) {
            plugin.messages().send(player, "balance.self",
                    "balance", plugin.accounts().formatUnits(account.balance()));
            plugin.currencyCommands().balanceLines(player, player.getUniqueId());
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND
                || (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK)) {
            return;
        }
        BanknoteService.Note note = plugin.banknotes().read(event.getItem());
        if (note == null) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        AccountService accounts = plugin.accounts();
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
                accounts.restoreBanknote(note.id());
                plugin.messages().send(player, result.errorKey(),
                        "balance", accounts.format(result.balance()), "player", player.getName());
                return;
            }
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
