/*
 * Stand-in for Paper's command map: commands by label ("name", "alias" and "prefix:name"), the
 * dispatch of a typed command line and tab completion.
 */
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

public final class CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public Map<String, Command> getKnownCommands() {
        return known;
    }

    /** Takes a command in under prefix:name, and under its name and aliases where they are free. */
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(prefix + ":" + name, command);
        boolean free = known.putIfAbsent(name, command) == null;
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            known.putIfAbsent(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        command.register(this);
        return free;
    }

    /** Registers the commands that a plugin's plugin.yml declares. */
    public void registerAll(JavaPlugin plugin) {
        for (PluginCommand command : plugin.getDescription().createCommands(plugin)) {
            register(plugin.getName(), command);
        }
    }

    /** Runs "label args..." for a sender; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (args.length == 1 && args[0].isEmpty()) {
            args = new String[0];
        }
        command.execute(sender, label, args);
        return true;
    }

    /** The completions a command offers for the last word of a line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = known.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
