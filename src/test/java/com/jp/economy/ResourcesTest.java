/*
 * Checks the plugin's bundled text and config files. It covers whether every message key named in
 * the main sources resolves to text and whether an unknown language falls back to English. It also
 * checks that each bundled translation is copied out and keeps English's keys and placeholders,
 * that a partial translation in the data folder is filled from English, and that outdated
 * config.yml and messages.yml files are upgraded with backups. Some tests write files into
 * plugins/JPEconomy before the start so the plugin finds them there.
 */
package com.jp.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.economy.model.TransactionType;
import com.jp.economy.util.Lang;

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
        // Matches a quoted literal made of one of these sections, a dot, then lower-case letters,
        // dots or dashes ending on a letter; "pay.sent" matches, while "pay." or "pay.Sent" do
        // not.
        Pattern literal = Pattern.compile("\"((?:balance|error|pay|payrequest|paytoggle|baltop|withdraw|banknote|eco|currency)\\.[a-z.-]+[a-z])\"");
        Set<String> keys = new TreeSet<>();
        // The relative path resolves against the working directory, so the main sources are read
        // from one level up.
        try (Stream<Path> files = Files.walk(Path.of("../src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = literal.matcher(Files.readString(file));
                while (matcher.find()) {
                    // Literals that are also config.yml paths, such as pay.tax-percent, share
                    // these prefixes and are skipped.
                    if (!test.plugin.getConfig().contains(matcher.group(1))) {
                        keys.add(matcher.group(1));
                    }
                }
            }
        }
        // Adds by hand the keys built from an action word or from the lower-cased name of each
        // TransactionType, which the literal scan only finds when they are spelled out whole.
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
                // A key counts as missing when raw hands the key back unchanged and rawList is
                // empty, so keys holding a list of lines pass as well as single-line ones.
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
            // The test expects the missing-language warning once across both the start and the
            // /eco reload.
            test.run("/eco reload", "join Steve", "Steve: /balance");
            test.assertSaid("Steve", "Balance: $100.00");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count less one is
            // the number of warnings, even when one ends the log.
            assertEquals(1, test.log().split("language: xx has no file", -1).length - 1, test::log);
        }
    }

    /** The sorted {placeholders} of a message or message list, or null when there is no such key. */
    private static List<String> placeholders(Object message) {
        // Null stands for a key the translation lacks; it never equals the list English gives, so
        // that key is reported.
        if (message == null) {
            return null;
        }
        List<String> found = new ArrayList<>();
        // String.valueOf turns a message list into its bracketed text, so the placeholders of all
        // its lines are gathered, and sorting makes their order irrelevant.
        Matcher matcher = Pattern.compile("\\{[a-z]+}").matcher(String.valueOf(message));
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found.stream().sorted().toList();
    }

    @Test
    void theBundledTranslationsAreCopiedOutUsedAndHaveEveryKeyWithItsPlaceholders() throws Exception {
        // A fr.yml written before the start must come through it unchanged, which the test checks
        // after the plugin has copied out the bundled translations.
        Path edited = Files.createDirectories(folder.resolve("plugins/JPEconomy/lang")).resolve("fr.yml");
        Files.writeString(edited, "prefix: 'Mon serveur '\n");
        try (TestServer test = new TestServer(folder).set("language", "de").start()) {
            test.run("join Steve", "Steve: /balance");
            // The German text shows the language setting picked the de translation.
            test.assertSaid("Steve", "Wirtschaft » Kontostand: $100.00");
            assertEquals("prefix: 'Mon serveur '\n", Files.readString(edited));
            YamlConfiguration english = Lang.bundled(test.plugin, "messages.yml");
            List<String> wrong = new ArrayList<>();
            for (String code : Lang.BUNDLED) {
                assertTrue(new File(test.dataFolder(), "lang/" + code + ".yml").isFile(), code);
                YamlConfiguration language = Lang.bundled(test.plugin, "lang/" + code + ".yml");
                for (String key : english.getKeys(true)) {
                    // Section keys are skipped since only leaf values carry text; a translation
                    // that drops or adds a {name} in any leaf is listed.
                    if (!english.isConfigurationSection(key)
                            && !placeholders(english.get(key)).equals(placeholders(language.get(key)))) {
                        wrong.add(code + ": " + key);
                    }
                }
            }
            assertEquals(List.of(), wrong);
        }
    }

    @Test
    void aTranslationInTheDataFolderIsUsedWithEnglishFillingItsGaps() throws Exception {
        Path lang = folder.resolve("plugins/JPEconomy/lang");
        Files.createDirectories(lang);
        // Only balance.self is translated, so the prefix and the invalid-amount message must come
        // from English.
        Files.writeString(lang.resolve("it.yml"), "balance:\n  self: 'Saldo: {balance}'\n");
        try (TestServer test = new TestServer(folder).set("language", "it").start()) {
            test.run("join Steve", "Steve: /balance", "Steve: /pay Steve abc");
            test.assertSaid("Steve", "Economy » Saldo: $100.00");
            test.assertSaid("Steve", "abc is not a valid amount.");
        }
    }

    @Test
    void anOldConfigIsUpdatedKeepingTheUsersValues() throws Exception {
        Path data = folder.resolve("plugins/JPEconomy");
        Files.createDirectories(data);
        // A version-0 config with a user comment and two user values, from which the start must
        // build a version-1 file.
        Files.writeString(data.resolve("config.yml"),
                "config-version: 0\n# my own start\nstarting-balance: 250\npay:\n  tax-percent: 3\n");
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /balance");
            test.assertSaid("Steve", "$250.00");
        }
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(1, updated.getInt("config-version", 0));
        assertEquals(3, updated.getInt("pay.tax-percent", 0));
        assertEquals("SQLITE", updated.getString("storage.type"));
        // Passing true ignores defaults, so pay.confirm-above must be written into the file
        // itself.
        assertTrue(updated.contains("pay.confirm-above", true));
        assertEquals(List.of("my own start"), updated.getComments("starting-balance"));
        assertFalse(updated.getComments("storage").isEmpty());
        // The old file is kept as config.old-v0.yml, named after the version it had.
        assertTrue(Files.readString(data.resolve("config.old-v0.yml")).contains("tax-percent: 3"));
    }

    @Test
    void aMessagesFileOfAnOlderStyleIsReplacedAndBackedUp() throws Exception {
        Path data = folder.resolve("plugins/JPEconomy");
        Files.createDirectories(data);
        // style-version 0 marks a messages.yml older than the bundled one, so the start replaces
        // it.
        Files.writeString(data.resolve("messages.yml"), "style-version: 0\nprefix: 'OLD '\n");
        try (TestServer test = new TestServer(folder).start()) {
            test.run("join Steve", "Steve: /balance");
            test.assertSaid("Steve", "Economy » Balance: $100.00");
        }
        assertTrue(Files.readString(data.resolve("messages.old-v0.yml")).contains("OLD"));
        // More than 1000 bytes means the full bundled file replaced the two-line old one.
        assertTrue(new File(data.toFile(), "messages.yml").length() > 1000);
    }
}
