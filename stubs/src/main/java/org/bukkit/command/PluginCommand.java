/* Stand-in for Paper's PluginCommand: a plugin.yml command, with its permission, run by its executor. */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/**
 * Returns false for a disabled owner, where Paper throws, and for no executor, which Paper
 * defaults to the owner; without a completer it offers nothing, not player names.
 */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<String> aliases, String permission, Plugin owner) {
        super(name, "", usage, aliases);
        this.owner = owner;
        this.permission = permission;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("You do not have permission to use /" + label + "."));
            return true;
        }
        if (!executor.onCommand(sender, this, label, args)) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> options = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return options == null ? List.of() : options;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public Plugin getPlugin() {
        return owner;
    }
}
