/*
 * Loads the configured language file from the plugin data folder, backs it with the bundled copy,
 * and turns message paths into Adventure components. The constructor calls reload, so messages is
 * set before any lookup runs. Lookups go through raw or rawList, then apply fills {name}
 * placeholders from name/value pairs, then Text.parse builds the component that send and sendList
 * deliver to a sender.
 */
package com.jp.economy.config;

import com.jp.economy.util.Lang;
import com.jp.economy.util.StyleUpdater;
import com.jp.economy.util.Text;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MessageService {
    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Reloads the configured language file, using the bundled file as defaults.
     */
    public void reload() {
        String file = Lang.file(plugin);
        // Runs before the file is read, so whatever it writes to the data-folder copy is what gets
        // loaded below.
        StyleUpdater.refresh(plugin, file);
        File target = new File(plugin.getDataFolder(), file);
        messages = YamlConfiguration.loadConfiguration(target);

        YamlConfiguration defaults = Lang.defaults(plugin, file);
        // Keys missing from the player-edited file resolve from the bundled file instead of coming
        // back null.
        messages.setDefaults(defaults);
    }

    public String raw(String path) {
        // A path found in neither file returns the path itself, so a missing key shows up as its
        // own name rather than failing.
        return Objects.requireNonNullElse(messages.getString(path), path);
    }

    public List<String> rawList(String path) {
        return messages.getStringList(path);
    }

    public void sendList(CommandSender sender, String path, String... placeholders) {
        for (String line : rawList(path)) {
            sender.sendMessage(Text.parse(apply(line, placeholders)));
        }
    }

    public Component get(String path, String... placeholders) {
        // Placeholders are applied only to the message body; any {name} inside the prefix text is
        // left as written.
        return Text.parse(raw("prefix") + apply(raw(path), placeholders));
    }

    public Component plain(String path, String... placeholders) {
        return Text.parse(apply(raw(path), placeholders));
    }

    public void send(CommandSender sender, String path, String... placeholders) {
        sender.sendMessage(get(path, placeholders));
    }

    public static String apply(String input, String... values) {
        String output = input;
        // Values are read as name/value pairs, and a trailing unpaired value is ignored. For
        // example, apply("Hi {name}", "name", "Bob") gives "Hi Bob". Pairs are applied in order,
        // so a {key} that appears inside an earlier value is replaced by a later pair.
        for (int i = 0; i + 1 < values.length; i += 2) {
            output = output.replace("{" + values[i] + "}", values[i + 1]);
        }
        return output;
    }

    /**
     * Same substitution as the varargs form, applied in the map's iteration order.
     */
    public static String apply(String input, Map<String, String> values) {
        String output = input;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }
}
