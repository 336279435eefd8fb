/* Stand-in for Paper's Command: a name, aliases and a usage line, run by the command map. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final String usageMessage;
    private final List<String> aliases;
    private CommandMap map;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Called by the command map that takes this command in. */
    public boolean register(CommandMap commandMap) {
        if (map != null && map != commandMap) {
            return false;
        }
        map = commandMap;
        return true;
    }

    public boolean unregister(CommandMap commandMap) {
        if (map != commandMap) {
            return false;
        }
        map = null;
        return true;
    }
}
