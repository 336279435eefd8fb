/* Stand-in for Paper's TabExecutor. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
