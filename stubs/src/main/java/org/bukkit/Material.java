/* Stand-in for Paper's Material: a few item materials, enough for banknotes and a player's inventory. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    PAPER, EMERALD, STONE;

    /** Every material here is one a player can hold. */
    public boolean isItem() {
        return true;
    }

    /** The material of a name such as "paper" or "minecraft:paper", or null. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
