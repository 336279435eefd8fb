/*
 * Turns a minor-unit value and an ID into a banknote item and reads them back from item data.
 * create sets the display name and lore from message templates and stores the ID and value under
 * two plugin-scoped keys. read accepts only items whose data holds both keys with a positive
 * value. Amounts are formatted through AccountService, so notes show the same currency text as
 * balances.
 */
package com.jp.economy.service;

import com.jp.economy.config.MessageService;
import com.jp.economy.config.Settings;
import com.jp.economy.util.Money;
import com.jp.economy.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds and reads banknote items. Each banknote carries its value and a unique
 * ID in its data.
 */
public final class BanknoteService {

    private final Settings settings;
    private final MessageService messages;
    private final AccountService accounts;

    private final NamespacedKey idKey;
    private final NamespacedKey valueKey;

    public record Note(String id, long units) {}

    public BanknoteService(JavaPlugin plugin, Settings settings, MessageService messages,
                           AccountService accounts) {
        this.settings = settings;
        this.messages = messages;
        this.accounts = accounts;
        // Both keys are scoped to the plugin's namespace, so read only recognises items written by
        // create.
        this.idKey = new NamespacedKey(plugin, "banknote_id");
        this.valueKey = new NamespacedKey(plugin, "banknote_value");
    }

    /** Creates a banknote worth {@code units}, signed by {@code issuer}. */
    public ItemStack create(String id, long units, String issuer) {
        ItemStack item = new ItemStack(settings.getBanknoteMaterial());
        ItemMeta meta = item.getItemMeta();

        String formatted = accounts.formatUnits(units);
        // The issue date uses the server's default time zone and is used only as display text in
        // the lore.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        meta.displayName(Text.item(MessageService.apply(messages.raw("banknote.name"),
                "amount", formatted)));

        List<String> lore = new ArrayList<>();
        for (String line : messages.rawList("banknote.lore")) {
            // Each lore line may use the amount, player and date placeholders; the name line only
            // gets the amount.
            lore.add(MessageService.apply(line, "amount", formatted, "player", issuer, "date", date));
        }
        meta.lore(Text.lore(lore));

        if (settings.isBanknoteGlowing()) {
            meta.setEnchantmentGlintOverride(true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);

        // The ID and value live in the item's data rather than in its visible text, so renaming
        // the item or editing its lore does not change what it is worth.
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(idKey, PersistentDataType.STRING, id);
        data.set(valueKey, PersistentDataType.LONG, units);

        item.setItemMeta(meta);
        return item;
    }

    /** Reads a banknote, or returns null if the item is not one. */
    public Note read(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        String id = data.get(idKey, PersistentDataType.STRING);
        Long units = data.get(valueKey, PersistentDataType.LONG);
        // Items missing either key, or holding zero or a negative value, are not treated as
        // banknotes.
        if (id == null || units == null || units <= 0) {
            return null;
        }
        return new Note(id, units);
    }

    public String describe(Note note) {
        // Formats the note's value the same way as a balance, so it follows the current currency
        // settings.
        return accounts.format(Money.fromUnits(note.units()));
    }
}
