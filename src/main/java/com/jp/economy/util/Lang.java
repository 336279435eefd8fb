/*
 * Picks the messages file from the language config key and builds the defaults that cover keys a
 * translation lacks. file() first copies every bundled translation that is not yet in the data
 * folder, so users can edit them. It then maps the code to lang/<code>.yml, falling back to
 * messages.yml when the code is blank, "en", badly formed, or has neither a bundled file nor a
 * data-folder file. defaults() takes the name that file() returned and puts the bundled
 * messages.yml under the chosen bundled file.
 */
package com.jp.economy.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Picks which translation to use. English always comes from messages.yml.
 */
public final class Lang {

    /** Languages bundled inside the jar. */
    public static final List<String> BUNDLED = List.of("es", "pt", "fr", "de");

    /**
     * Codes already warned about, so a bad setting logs one warning per code while this class is
     * loaded, not one on every call; on the concurrent set, add() works as an atomic test-and-set.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private Lang() {}

    /** The file to load messages from, copying out any bundled translations that are missing first. */
    public static String file(JavaPlugin plugin) {
        export(plugin);
        // Locale.ROOT keeps the lowercasing the same under every default locale, so " FR " always
        // becomes "fr".
        String code = plugin.getConfig().getString("language", "en").trim().toLowerCase(Locale.ROOT);
        if (code.isEmpty() || code.equals("en")) {
            return "messages.yml";
        }
        String file = "lang/" + code + ".yml";
        // The pattern allows only lowercase letters, digits, underscore and hyphen, up to 16
        // characters, so the code can never hold a slash or dot. A code with no bundled file, such
        // as "it", is still accepted when lang/it.yml exists in the data folder.
        boolean known = code.matches("[a-z0-9_-]{1,16}")
                && (plugin.getResource(file) != null || new File(plugin.getDataFolder(), file).exists());
        if (!known) {
            if (WARNED.add(code)) {
                plugin.getLogger().warning("language: " + code + " has no file " + file
                        + ", so English (messages.yml) is used.");
            }
            return "messages.yml";
        }
        return file;
    }

    private static void export(JavaPlugin plugin) {
        for (String code : BUNDLED) {
            String file = "lang/" + code + ".yml";
            // Saves only what the jar actually has and never overwrites, so a translation the user
            // already edited stays as it is.
            if (plugin.getResource(file) != null && !new File(plugin.getDataFolder(), file).exists()) {
                plugin.saveResource(file, false);
            }
        }
    }

    /** Loads a resource bundled with the plugin, or null when there is none. */
    public static YamlConfiguration bundled(JavaPlugin plugin, String file) {
        InputStream in = plugin.getResource(file);
        return in == null ? null : YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Fills the gaps from messages.yml when the chosen language file does not cover a key. */
    public static YamlConfiguration defaults(JavaPlugin plugin, String file) {
        YamlConfiguration english = bundled(plugin, "messages.yml");
        // English is its own defaults; an empty config stands in when the jar has no messages.yml.
        if (file.equals("messages.yml")) {
            return english == null ? new YamlConfiguration() : english;
        }
        YamlConfiguration language = bundled(plugin, file);
        // A language file that exists only in the data folder has no bundled copy, so it gets an
        // empty config here and every key falls through to English.
        if (language == null) {
            language = new YamlConfiguration();
        }
        if (english != null) {
            language.setDefaults(english);
        }
        return language;
    }
}
