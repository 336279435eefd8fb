/*
 * Parses a sound spec of name[:volume[:pitch]] and plays it at the player's location. A name with
 * a dot goes to playSound as a namespaced string key. Any other name is looked up as a Sound
 * constant by reflection, and the result is cached by its upper-cased name, whether found or not.
 * Volume and pitch default to 1 when they are absent or do not parse.
 */
package com.jp.economy.util;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/** Plays a sound described in config: "ENTITY_ITEM_PICKUP", "BLOCK_NOTE_BLOCK_PLING:1:1.2", or "none". */
public final class Sounds {

    /**
     * Holds either a Sound or the MISSING marker, because ConcurrentHashMap cannot store null;
     * caching misses stops a bad name from repeating the reflective lookup on every play.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Object MISSING = new Object();

    private Sounds() {}

    public static void play(Player player, String spec) {
        if (player == null || spec == null || spec.isBlank() || spec.equalsIgnoreCase("none")) {
            return;
        }
        String[] parts = spec.trim().split(":");
        String name = parts[0];
        int index = 1;
        // A non-numeric second part is taken as the path of a namespaced key:
        // "minecraft:block.note_block.pling:1:2" joins back to "minecraft:block.note_block.pling",
        // and volume and pitch come from parts 2 and 3.
        if (parts.length > 1 && !isNumber(parts[1])) {
            name = parts[0] + ":" + parts[1];
            index = 2;
        }
        float volume = parts.length > index ? parseFloat(parts[index], 1f) : 1f;
        float pitch = parts.length > index + 1 ? parseFloat(parts[index + 1], 1f) : 1f;

        // Dotted names are lowercased for the string overload of playSound and never go through
        // the cache.
        if (name.contains(".")) {
            player.playSound(player.getLocation(), name.toLowerCase(Locale.ROOT), volume, pitch);
            return;
        }
        Object sound = CACHE.computeIfAbsent(name.toUpperCase(Locale.ROOT), Sounds::lookup);
        // MISSING fails this test, so an unknown name plays nothing and logs nothing.
        if (sound instanceof Sound bukkitSound) {
            player.playSound(player.getLocation(), bukkitSound, volume, pitch);
        }
    }

    /** Reads Sound.NAME by reflection so an unknown name cannot crash anything. */
    private static Object lookup(String name) {
        try {
            Field field = Sound.class.getField(name);
            Object value = field.get(null);
            // A public field of Sound that does not hold a Sound is also counted as missing.
            return value instanceof Sound ? value : MISSING;
        } catch (ReflectiveOperationException exception) {
            return MISSING;
        }
    }

    private static boolean isNumber(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
