/*
 * Stand-in for a Paper server, not a Minecraft server: it holds the plugins, the players who have
 * joined, the scheduler, the command map and the services of one server folder, and prints every
 * message, sound and log line as text. The console server (org.bukkit.stub.ConsoleServer) and the
 * tests drive it.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Paper, players, ops and known names live only in memory for the life of this object, and
 * plugins arrive one at a time through loadPlugin.
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final World world = new World(this, "world");
    /** Every player who joined since the start, online or not, by lower-cased name. */
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        scheduler.start();
    }

    /** Prints one line of output and keeps it for whoever reads {@link #printed()}. */
    public void print(String line) {
        synchronized (printed) {
            printed.add(line);
        }
        out.println(line);
    }

    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /** Creates and enables a plugin from the plugin.yml that its class loader holds. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (var in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            description = new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()), loader);
        pluginManager.add(plugin);
        commandMap.registerAll(plugin);
        // Enabling follows loading at once, so plugins loaded after this one are absent during its
        // onEnable, whereas Paper loads every plugin before enabling any.
        enable(plugin);
        return plugin;
    }

    /** Adds a plugin that does nothing but be present under a name, such as Vault. */
    public void addPresentPlugin(String name) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        plugin.init(this, new PluginDescriptionFile("name: " + name + "\nversion: stand-in\nmain: none\n"),
                new File(new File(folder, "plugins"), name), getClass().getClassLoader());
        pluginManager.add(plugin);
        plugin.setEnabled(true);
    }

    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), error);
            disable(plugin);
        }
    }

    public void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable error) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), error);
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        servicesManager.unregisterAll(plugin);
    }

    /** Disables every plugin on the main thread, last loaded first, and stops the scheduler. */
    public void shutdown() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.plugins());
        Collections.reverse(plugins);
        scheduler.callSync(() -> plugins.forEach(this::disable));
        scheduler.stop();
    }

    // ------------------------------------------------------------------ players

    /** A player of an offline-mode server: one name is one UUID on every server. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name) {
        Player player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
        if (player.isOnline()) {
            return player;
        }
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        player.setOnline(false);
    }

    public void op(String name) {
        // Ops are lower-cased names held in memory, whereas Paper keeps them by UUID in ops.json.
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID uuid) {
        synchronized (online) {
            return online.get(uuid);
        }
    }

    public Player getPlayerExact(String name) {
        Player player = known.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() && player.getName().equalsIgnoreCase(name) ? player : null;
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        // Finds only players who joined since this server was created, online or not, whereas
        // Paper also looks names up in its user cache.
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------ parts

    public World getWorld() {
        return world;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }
}
