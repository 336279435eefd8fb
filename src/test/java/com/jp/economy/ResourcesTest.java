package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.economy.model.TransactionType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcesTest {
    @TempDir
    Path folder;

    /** Every message key the code names, except config.yml keys of the same shape. */
    private static Set<String> keysInCode(TestServer test) throws IOException {
        Pattern literal = Pattern.compile("\"((?:balance|error|pay|payrequest|paytoggle|baltop|withdraw|banknote|eco|currency)\\.[a-z.-]+[a-z])\"");
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = literal.matcher(Files.readString(file));
                while (matcher.find()) {
                    if (!test.plugin.getConfig().contains(matcher.group(1))) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        for (String action : List.of("give", "take", "set")) {
            keys.addAll(List.of("eco." + action, "eco.notify-" + action, "currency.notify-" + action));
        }
        for (TransactionType type : TransactionType.values()) {
            keys.add("eco.types." + type.name().toLowerCase(Locale.ROOT));
        }
        return keys;
    }

    @Test
    void everyMessageKeyTheCodeSendsResolvesToText() throws Exception {
        try (TestServer test = new TestServer(folder).start()) {
            List<String> missing = new ArrayList<>();
            for (String key : keysInCode(test)) {
                if (test.plugin.messages().raw(key).equals(key) && test.plugin.messages().rawList(key).isEmpty()) {
                    missing.add(key);
                }
            }
            assertEquals(List.of(), missing);
        }
    }

    @Test
    void anUnknownLanguageFallsBackToEnglishWithOneWarning() throws Exception {
        try (TestServer test = new TestServer(folder).set("language", "xx").start()) {
            test.run("/eco reload", "join Steve", "Steve: /balance");
            test.assertSaid("Steve", "Balance: $100.00");
            assertEquals(1, test.log().split("language: xx has no file", -1).length - 1, test::log);
        }
    }

    @Test
    void aTranslationInTheDataFolderIsUsedWithEnglishFillingItsGaps() throws Exception {
        Path lang = folder.resolve("plugins/JPEconomy/lang");
        Files.createDirectories(lang);
        Files.writeString(lang.resolve("fr.yml"), "balance:\n  self: 'Solde : {balance}'\n");
        try (TestServer test = new TestServer(folder).set("language", "fr").start()) {
            test.run("join Steve", "Steve: /balance", "Steve: /pay Steve abc");
            test.assertSaid("Steve", "Economy » Solde : $100.00");
            test.assertSaid("Steve", "abc is not a valid amount.");
        }
    }

    @Test
    void anOldConfigIsUpdatedKeepingTheUsersValues() throws Exception {
        Path data = folder.resolve("plugins/JPEconomy");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"),
                "config-version: 0\n# my own start\nstarting-balance: 250\npay:\n  tax-percent: 3\n");
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /balance");
            test.assertSaid("Steve", "$250.00");
        }
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(1, updated.getInt("config-version"));
        assertEquals(3, updated.getInt("pay.tax-percent"));
        assertEquals("SQLITE", updated.getString("storage.type"));
        assertTrue(updated.contains("pay.confirm-above", true));
        assertEquals(List.of("my own start"), updated.getComments("starting-balance"));
        assertFalse(updated.getComments("storage").isEmpty());
        assertTrue(Files.readString(data.resolve("config.old-v0.yml")).contains("tax-percent: 3"));
    }

    @Test
    void aMessagesFileOfAnOlderStyleIsReplacedAndBackedUp() throws Exception {
        Path data = folder.resolve("plugins/JPEconomy");
        Files.createDirectories(data);
        Files.writeString(data.resolve("messages.yml"), "style-version: 0\nprefix: 'OLD '\n");
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /balance");
            test.assertSaid("Steve", "Economy » Balance: $100.00");
        }
        assertTrue(Files.readString(data.resolve("messages.old-v0.yml")).contains("OLD"));
        assertTrue(new File(data.toFile(), "messages.yml").length() > 1000);
    }
}
