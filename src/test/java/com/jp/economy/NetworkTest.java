/*
 * Runs two plugin instances against one local MySQL-protocol database: server A in this JVM
 * through TestServer, and server B as a child Java process. B's console is written through its
 * stdin and read from its stdout. Both load the same config, so they share a table prefix and have
 * the network feature on, and a balance change, payment, join or quit on one must reach the other.
 * The servers start once for the whole class and every test shares them, so each test uses its own
 * player names, and the test that turns the network off turns it back on. At the end both servers
 * stop and the prefixed tables are dropped.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** Two servers on one MariaDB database: A in this JVM, B as a console server process of its own. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NetworkTest {
    /**
     * Used only for direct checks and the final cleanup; the servers get the same database and
     * credentials through their config.
     */
    private static final String DATABASE = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";
    /**
     * A random prefix keeps this run's tables apart from any other run on the same database and
     * lets the cleanup drop exactly them.
     */
    private final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";

    /**
     * Static, so one temporary folder holds both servers' data for the whole class.
     */
    @TempDir
    static Path folder;
    private TestServer a;
    private Process b;
    private Writer bInput;
    /**
     * Filled by the reader thread and read by the test thread, hence the synchronized list.
     */
    private final List<String> bOutput = Collections.synchronizedList(new ArrayList<>());

    /**
     * Sets MYSQL storage, network mode, online-only payments and join-time balance lines on a
     * server before it starts. The restart in the last test reuses it, so the new A still matches
     * B.
     */
    private TestServer mysql(TestServer server) {
        return server.set("storage.type", "MYSQL").set("storage.table-prefix", prefix)
                .set("storage.mysql.host", "127.0.0.1").set("storage.mysql.database", "test")
                .set("storage.mysql.username", "root").set("storage.mysql.password", "")
                .set("network.enabled", true).set("pay.allow-offline", false).set("features.balance-on-join", true);
    }

    @BeforeAll
    void startBothServers() throws Exception {
        a = mysql(new TestServer(folder.resolve("a"))).start();

        // B: the same config.yml, in a console server process that loads the compiled plugin.
        Path bFolder = folder.resolve("b/plugins/JPEconomy");
        Files.createDirectories(bFolder);
        // B receives the config.yml that A's start left in A's folder, so both point at the same
        // tables with the same prefix.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(a.dataFolder().toPath().resolve("config.yml").toFile());
        config.save(bFolder.resolve("config.yml").toFile());
        // The location holding the compiled plugin classes, passed to B's console server as its
        // argument.
        Path classes = Path.of(JPEconomy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // B runs with this JVM's java binary and class path in folder/b, with stderr merged into
        // stdout so that one reader sees everything.
        b = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "org.bukkit.stub.ConsoleServer", classes.toString())
                .directory(folder.resolve("b").toFile()).redirectErrorStream(true).start();
        bInput = new OutputStreamWriter(b.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(b.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    bOutput.add(line);
                }
            } catch (java.io.IOException ignored) {
            }
        });
        // A daemon thread, so a reader still blocked on B's output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Setup returns only once B has printed its ready line, so no test writes to B before it
        // accepts commands.
        awaitB("[console] Ready.");
    }

    private void b(String line) throws Exception {
        bInput.write(line + "\n");
        // Without the flush the command could stay in the writer's buffer and never reach B.
        bInput.flush();
    }

    private void awaitB(String fragment) throws InterruptedException {
        TestServer.await(() -> {
            // Streaming a synchronized list needs its lock held, or the reader thread could add a
            // line mid-stream.
            synchronized (bOutput) {
                return bOutput.stream().anyMatch(line -> line.contains(fragment));
            }
        }, "server B to print '" + fragment + "'; it printed:\n" + String.join("\n", bOutput));
    }

    /** Sends B a line every quarter of a second until B prints the fragment. */
    private void repeatB(String line, String fragment) throws Exception {
        // At most 40 tries of 250 ms, about ten seconds. Resending lets the command run again once
        // B has caught up, and the awaitB after the loop fails the test with B's output if the
        // fragment never came.
        for (int attempt = 0; attempt < 40 && bOutput.stream().noneMatch(printed -> printed.contains(fragment)); attempt++) {
            b(line);
            Thread.sleep(250);
        }
        awaitB(fragment);
    }

    @AfterAll
    void stopBothAndDropTables() throws Exception {
        if (b != null) {
            b("stop");
            // B gets up to 20 seconds to stop on its own before it is killed.
            b.waitFor(20, TimeUnit.SECONDS);
            b.destroy();
        }
        a.close();
        try (Connection connection = DriverManager.getConnection(DATABASE); Statement statement = connection.createStatement()) {
            for (String table : List.of("accounts", "transactions", "banknotes", "currencies", "network")) {
                statement.executeUpdate("DROP TABLE IF EXISTS " + prefix + table);
            }
        }
    }

    @Test
    void aBalanceChangeOnOneServerReachesTheOthersCache() throws Exception {
        b("join Steve");
        a.run("join Steve");
        a.run("/eco give Steve 500");
        // A starts Steve at $100.00 and gives 500, so B must come to show $600.00.
        repeatB("Steve: /balance", "[Steve] Economy » Balance: $600.00");
    }

    @Test
    void aPaymentReachesThePlayerOnTheOtherServerAndQuittingMakesThemOffline() throws Exception {
        b("join Alex");
        a.run("join Bob", "/eco give Bob 300");
        // The payment is sent only once A's network registry shows Alex on B, because offline
        // payments are off.
        TestServer.await(() -> a.plugin.network().serverOf("Alex") != null, "A to see Alex on B");
        a.run("Bob: /pay Alex 100");
        a.assertSaid("Bob", "You paid $100.00 to Alex");
        awaitB("[Alex] Economy » You received $100.00 from Bob");

        b("quit Alex");
        // After Alex quits B, A must forget him, so the same payment is now refused as offline.
        TestServer.await(() -> a.plugin.network().serverOf("Alex") == null, "A to see Alex leave");
        a.run("Bob: /pay Alex 100");
        a.assertSaid("Bob", "Alex is not online.");
    }

    @Test
    void theJoinLinesShowTheBalanceAnotherServerStored() throws Exception {
        b("join Erin");
        b("/eco give Erin 500");
        awaitB("[console] Economy » Gave $500.00 to Erin");
        b("quit Erin");
        try (Connection connection = DriverManager.getConnection(DATABASE); Statement statement = connection.createStatement()) {
            TestServer.await(() -> {
                try (ResultSet rows = statement.executeQuery("SELECT balance FROM " + prefix + "accounts WHERE name = 'Erin'")) {
                    // 6,000,000 in the scaled integer column is $600.00. Waiting for it makes sure
                    // B has written Erin before A loads her.
                    return rows.next() && rows.getLong(1) == 6_000_000L;
                } catch (java.sql.SQLException error) {
                    throw new IllegalStateException(error);
                }
            }, "B to store Erin's balance");
        }
        a.run("join Erin");
        TestServer.await(() -> a.said("Erin").stream().anyMatch(line -> line.contains("Balance: $600.00")), "Erin's join lines on A");
        // The join lines must carry the stored 600, not the $100.00 a fresh account would show.
        a.assertNotSaid("Erin", "$100.00");
    }

    @Test
    void turningTheNetworkOffMakesTheOthersForgetThisServersPlayers() throws Exception {
        a.run("join Fay");
        b("join Gus");
        repeatB("Gus: /pay Fay 5", "[Gus] Economy » You paid $5.00 to Fay");
        File config = new File(a.dataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        yaml.set("network.enabled", false);
        yaml.save(config);
        // A quits Fay only after reloading with the network off, yet B must still stop treating
        // Fay as online.
        a.run("/eco reload", "quit Fay");
        repeatB("Gus: /pay Fay 5", "[Gus] Economy » Fay is not online.");
        // The network is turned back on because later tests share these servers.
        yaml.set("network.enabled", true);
        yaml.save(config);
        a.run("/eco reload");
    }

    @Test
    void commandsWorkOnMysqlAndASecondStartPassesOverTheTables() throws Exception {
        b("join Dave");
        // Cara's money goes 100+25=125, a 30 note leaves 95, and redeeming it returns 125.
        // /paytoggle turns her payments off.
        a.run("join Cara", "/eco give Cara 25", "Cara: /withdraw 30", "use Cara", "Cara: /paytoggle", "/eco history Cara");
        a.assertSaid("console", "Banknote redeemed");
        a.close();
        // A second start on the same folder and tables must pass over the existing tables without
        // a SEVERE log line and must keep both the balance and the payment setting.
        a = mysql(new TestServer(folder.resolve("a"))).start();
        a.run("join Cara", "Cara: /balance");
        a.assertSaid("Cara", "Balance: $125.00");
        assertTrue(!a.plugin.accounts().account("Cara").acceptPayments());
        assertTrue(!a.log().contains("SEVERE"), a::log);
        // The restarted A has to learn about Dave, who joined B before the restart.
        TestServer.await(() -> a.plugin.network().serverOf("Dave") != null, "the restarted A to learn that Dave is on B");
    }
}
