/* Stand-in for Paper's ItemStack: a material, an amount and the item's meta. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Two stacks are equal here only when they are the same object, while Paper compares type, amount
 * and meta.
 */
public final class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta; changes take effect through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Never null here, even for AIR, for which Paper gives null.
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The material, amount, name, lore and glint as plain text, as the console's inv verb prints them. */
    public String describe() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder text = new StringBuilder(type + " x" + amount);
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(plain.serialize(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            for (Component line : meta.lore()) {
                text.append(" | ").append(plain.serialize(line));
            }
        }
        if (meta != null && Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
            text.append(" (glowing)");
        }
        return text.toString();
    }
}
