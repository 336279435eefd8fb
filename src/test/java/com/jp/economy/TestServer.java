/*
 * Test helper: starts the plugin in the stand-in server, in a server folder of the test's own,
 * runs console lines on the main thread and reads what each player and the console were sent.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.stub.ConsoleServer;

final class TestServer implements AutoCloseable {
    final Path folder;
    Server server;
    JPEconomy plugin;
    private ConsoleServer console;
    private final Map<String, Object> config = new LinkedHashMap<>();
    private int mark;

    TestServer(Path folder) {
        this.folder = folder;
    }

    /** A config.yml value, written over the bundled config.yml before the start. */
    TestServer set(String path, Object value) {
        config.put(path, value);
        return this;
    }

    File dataFolder() {
        return folder.resolve("plugins/JPEconomy").toFile();
    }

    TestServer start() throws Exception {
        if (!config.isEmpty()) {
            File file = new File(dataFolder(), "config.yml");
            YamlConfiguration yaml = file.exists() ? YamlConfiguration.loadConfiguration(file)
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(
                    getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
            config.forEach(yaml::set);
            yaml.save(file);
        }
        server = new Server(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.addPresentPlugin("Vault");
        server.addPresentPlugin("PlaceholderAPI");
        server.getScheduler().callSync(() -> {
            try {
                plugin = (JPEconomy) server.loadPlugin(getClass().getClassLoader());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        console = new ConsoleServer(server);
        settle();
        return this;
    }

    /** Runs console lines, as typed into the console server, and waits for their answers. */
    TestServer run(String... lines) {
        mark = server.printed().size();
        for (String line : lines) {
            server.getScheduler().callSync(() -> console.run(line));
            settle();
        }
        return this;
    }

    /** Lets queued database work and the main-thread callbacks behind it finish. */
    void settle() {
        if (plugin != null && plugin.isEnabled()) {
            plugin.accounts().lookup("?settle").join();
        }
        server.getScheduler().callSync(() -> { });
    }

    /** What a player (or "console") was sent since the last run, without the "[NAME] " part. */
    List<String> said(String name) {
        List<String> lines = new ArrayList<>();
        List<String> printed = server.printed();
        for (String line : printed.subList(Math.min(mark, printed.size()), printed.size())) {
            if (line.startsWith("[" + name + "] ")) {
                lines.add(line.substring(name.length() + 3));
            }
        }
        return lines;
    }

    /** Every line printed since the start. */
    String log() {
        return String.join("\n", server.printed());
    }

    void assertSaid(String name, String fragment) {
        assertTrue(said(name).stream().anyMatch(line -> line.contains(fragment)),
                () -> name + " was not told '" + fragment + "'; output:\n" + String.join("\n", said(name)));
    }

    void assertNotSaid(String name, String fragment) {
        assertTrue(said(name).stream().noneMatch(line -> line.contains(fragment)),
                () -> name + " was told '" + fragment + "'; output:\n" + String.join("\n", said(name)));
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** Runs code on the main thread, as another plugin's code would run. */
    void sync(Runnable task) {
        server.getScheduler().callSync(task);
    }

    /** Waits up to ten seconds for a condition. */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Disables the plugin and stops the server, as the console's stop does. */
    @Override
    public void close() {
        if (server != null) {
            server.shutdown();
        }
    }
}
