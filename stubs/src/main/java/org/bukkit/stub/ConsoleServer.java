/*
 * The stand-in server's console, not a Minecraft server: started in a server folder with the path
 * of the plugin jar, it enables the plugin beside stand-in plugins named Vault and PlaceholderAPI
 * and runs each line of standard input on the main thread:
 *   join NAME | quit NAME | op NAME | NAME: /command args | /command args (as the console)
 *   tab NAME /command args | use NAME | inv NAME | papi NAME text | stop
 */
package org.bukkit.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ConsoleServer {
    private final Server server;

    public ConsoleServer(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar server.jar <plugin jar>");
            System.exit(2);
        }
        // Library log lines (the connection pool's) print on one line with their level, as the plugin's do.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File("."), System.out);
        server.addPresentPlugin("Vault");
        server.addPresentPlugin("PlaceholderAPI");
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()},
                ConsoleServer.class.getClassLoader());
        server.getScheduler().callSync(() -> {
            try {
                server.loadPlugin(loader);
            } catch (Exception error) {
                throw new IllegalStateException("Could not load " + args[0], error);
            }
        });
        server.print("[console] Ready.");
        ConsoleServer console = new ConsoleServer(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // On a real server, stop is a command that goes through the command map; here the word
        // ends the input loop and shuts the server down directly.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line;
            server.getScheduler().callSync(() -> console.run(command));
        }
        server.shutdown();
        System.exit(0);
    }

    /** Runs one console line; call it on the main thread. */
    public void run(String line) {
        // Trailing spaces stay: "tab NAME /pay " completes an empty last word.
        String trimmed = line.stripLeading();
        if (trimmed.isBlank()) {
            return;
        }
        // A real console runs a line such as "say hi" as a command without a slash; here only
        // lines starting with "/" reach the command map, and the rest are read as stub verbs like
        // join or tab.
        if (trimmed.startsWith("/")) {
            server.getCommandMap().dispatch(server.getConsoleSender(), trimmed.substring(1));
            return;
        }
        int colon = trimmed.indexOf(": /");
        if (colon > 0 && !trimmed.substring(0, colon).contains(" ")) {
            Player player = online(trimmed.substring(0, colon));
            if (player != null) {
                server.getCommandMap().dispatch(player, trimmed.substring(colon + 3));
            }
            return;
        }
        String[] words = trimmed.split(" ", 3);
        String verb = words[0].toLowerCase();
        if (words.length < 2) {
            say("Unknown line: " + trimmed.strip());
            return;
        }
        switch (verb) {
            case "join" -> server.join(words[1]);
            case "quit" -> {
                Player player = online(words[1]);
                if (player != null) {
                    server.quit(player);
                }
            }
            case "op" -> server.op(words[1]);
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : online(words[1]);
                if (sender != null && words.length == 3 && words[2].startsWith("/")) {
                    server.print("[" + sender.getName() + "] tab: "
                            + String.join(", ", server.getCommandMap().tabComplete(sender, words[2].substring(1))));
                }
            }
            case "use" -> {
                Player player = online(words[1]);
                if (player != null) {
                    ItemStack hand = player.getInventory().getItemInMainHand();
                    // Only the event is called; nothing the server itself would do on a
                    // right-click follows, whatever the event's result.
                    server.getPluginManager().callEvent(
                            new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand, EquipmentSlot.HAND));
                }
            }
            case "inv" -> {
                Player player = online(words[1]);
                if (player != null) {
                    for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                        ItemStack item = player.getInventory().getItem(slot);
                        if (item != null) {
                            server.print("[" + player.getName() + "] slot " + slot + ": " + item.describe());
                        }
                    }
                }
            }
            case "papi" -> {
                OfflinePlayer player = server.getOfflinePlayerIfCached(words[1]);
                server.print("[" + words[1] + "] papi: "
                        + PlaceholderAPI.setPlaceholders(player, words.length == 3 ? words[2] : ""));
            }
            default -> say("Unknown line: " + trimmed.strip());
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            say(name + " is not online.");
        }
        return player;
    }

    private void say(String text) {
        server.print("[console] " + text);
    }
}
