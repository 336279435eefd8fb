package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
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
    private static final String DATABASE = "jdbc:mysql://127.0.0.1:3306/test?user=root&password=";
    private final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";

    @TempDir
    static Path folder;
    private TestServer a;
    private Process b;
    private Writer bInput;
    private final List<String> bOutput = Collections.synchronizedList(new ArrayList<>());

    private TestServer mysql(TestServer server) {
        return server.set("storage.type", "MYSQL").set("storage.table-prefix", prefix)
                .set("storage.mysql.host", "127.0.0.1").set("storage.mysql.database", "test")
                .set("storage.mysql.username", "root").set("storage.mysql.password", "")
                .set("network.enabled", true).set("pay.allow-offline", false);
    }

    @BeforeAll
    void startBothServers() throws Exception {
        a = mysql(new TestServer(folder.resolve("a"))).start();

        // B: the same config.yml, in a console server process that loads the compiled plugin.
        Path bFolder = folder.resolve("b/plugins/JPEconomy");
        Files.createDirectories(bFolder);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(a.dataFolder().toPath().resolve("config.yml").toFile());
        config.save(bFolder.resolve("config.yml").toFile());
        Path classes = Path.of(JPEconomy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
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
        reader.setDaemon(true);
        reader.start();
        awaitB("[console] Ready.");
    }

    private void b(String line) throws Exception {
        bInput.write(line + "\n");
        bInput.flush();
    }

    private void awaitB(String fragment) throws InterruptedException {
        TestServer.await(() -> {
            synchronized (bOutput) {
                return bOutput.stream().anyMatch(line -> line.contains(fragment));
            }
        }, "server B to print '" + fragment + "'; it printed:\n" + String.join("\n", bOutput));
    }

    @AfterAll
    void stopBothAndDropTables() throws Exception {
        if (b != null) {
            b("stop");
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
        for (int attempt = 0; attempt < 40 && bOutput.stream().noneMatch(line -> line.contains("[Steve] Economy » Balance: $600.00")); attempt++) {
            b("Steve: /balance");
            Thread.sleep(250);
        }
        awaitB("[Steve] Economy » Balance: $600.00");
    }

    @Test
    void aPaymentReachesThePlayerOnTheOtherServerAndQuittingMakesThemOffline() throws Exception {
        b("join Alex");
        a.run("join Bob", "/eco give Bob 300");
        TestServer.await(() -> a.plugin.network().serverOf("Alex") != null, "A to see Alex on B");
        a.run("Bob: /pay Alex 100");
        a.assertSaid("Bob", "You paid $100.00 to Alex");
        awaitB("[Alex] Economy » You received $100.00 from Bob");

        b("quit Alex");
        TestServer.await(() -> a.plugin.network().serverOf("Alex") == null, "A to see Alex leave");
        a.run("Bob: /pay Alex 100");
        a.assertSaid("Bob", "Alex is not online.");
    }

    @Test
    void commandsWorkOnMysqlAndASecondStartPassesOverTheTables() throws Exception {
        b("join Dave");
        a.run("join Cara", "Cara: /withdraw 30", "use Cara", "Cara: /paytoggle", "/eco history Cara");
        a.assertSaid("console", "Banknote redeemed");
        a.close();
        a = mysql(new TestServer(folder.resolve("a"))).start();
        a.run("join Cara", "Cara: /balance", "/balance Cara");
        a.assertSaid("Cara", "Balance: $100.00");
        assertTrue(!a.plugin.accounts().account("Cara").acceptPayments());
        assertTrue(!a.log().contains("SEVERE"), a::log);
        TestServer.await(() -> a.plugin.network().serverOf("Dave") != null, "the restarted A to learn that Dave is on B");
        assertEquals(null, a.plugin.network().serverOf("Nobody"));
    }
}
