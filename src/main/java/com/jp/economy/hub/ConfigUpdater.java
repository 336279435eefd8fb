/*
 * Brings a YAML file in the plugin's data folder up to the config-version of the copy bundled in
 * the jar. addMissing walks the bundled tree and copies every absent key, with its comments, into
 * the user's loaded file, recording the dotted path of each one. Sections named in sectionsToKeep
 * are not descended into. The merged tree is rebuilt into a fresh YamlConfiguration so
 * config-version comes first, then the user's keys in their own order. The old file is backed up
 * before the new one is written.
 */
package com.jp.economy.hub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    public static boolean update(JavaPlugin plugin, String fileName, String... sectionsToKeep) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.isFile()) return false;

        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(fileName)) {
            if (in == null) return false;
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }

        int target = bundled.getInt("config-version", 0);
        YamlConfiguration current = new YamlConfiguration();
        try {
            current.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning(fileName + " could not be read, so it was not updated: " + e.getMessage());
            return false;
        }
        int version = current.getInt("config-version", 0);
        // A bundled file without a positive version never triggers an update. For example, user 2
        // with bundled 3 proceeds, while user 3 with bundled 3 stops here.
        if (target <= 0 || version >= target) return false;

        List<String> added = new ArrayList<>();
        // Keep names match a key's simple name at any depth, not a full path. Set.of rejects
        // duplicate names with an exception.
        addMissing(bundled, current, "", Set.of(sectionsToKeep), added);

        YamlConfiguration updated = new YamlConfiguration();
        updated.options().setHeader(current.options().getHeader());
        updated.set("config-version", target);
        updated.setComments("config-version", bundled.getComments("config-version"));
        for (String key : current.getKeys(false)) {
            if (!key.equals("config-version")) copy(current, updated, key);
        }

        // For example, config.yml at version 2 is backed up as config.old-v2.yml, replacing any
        // earlier backup of that version.
        String base = fileName.endsWith(".yml") ? fileName.substring(0, fileName.length() - 4) : fileName;
        File backup = new File(file.getParentFile(), base + ".old-v" + version + ".yml");
        try {
            // The backup is copied before saving, so if the copy fails the user's file is never
            // overwritten.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            updated.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not update " + fileName + ": " + e.getMessage());
            return false;
        }

        if (added.isEmpty()) {
            plugin.getLogger().info("Marked " + fileName + " as version " + target + " (no new options). Old file: "
                    + backup.getName());
        } else {
            plugin.getLogger().info("Updated " + fileName + " to version " + target + " with " + added.size()
                    + " new option(s): " + String.join(", ", added.subList(0, Math.min(8, added.size())))
                    + (added.size() > 8 ? ", ..." : "") + ". Your settings were kept; the old file is "
                    + backup.getName() + ".");
        }

        // Only config.yml is held in the plugin's cached getConfig(), so other files need no
        // reload.
        if (fileName.equals("config.yml")) plugin.reloadConfig();
        return true;
    }

    private static void addMissing(ConfigurationSection from, ConfigurationSection to, String prefix,
            Set<String> keep, List<String> added) {
        for (String key : from.getKeys(false)) {
            // The top-level version is written separately by update(), while a nested key with the
            // same name is merged like any other.
            if (key.equals("config-version") && prefix.isEmpty()) continue;
            if (!to.contains(key)) {
                copy(from, to, key);
                added.add(prefix + key);
            } else if (from.isConfigurationSection(key) && to.isConfigurationSection(key) && !keep.contains(key)) {
                addMissing(from.getConfigurationSection(key), to.getConfigurationSection(key),
                        prefix + key + ".", keep, added);
            }
        }
    }

    private static void copy(ConfigurationSection from, ConfigurationSection to, String key) {
        // Sections are rebuilt key by key rather than set as one object, so every nested key gets
        // its own comments copied across.
        if (from.isConfigurationSection(key)) {
            ConfigurationSection source = from.getConfigurationSection(key);
            ConfigurationSection target = to.createSection(key);
            for (String child : source.getKeys(false)) copy(source, target, child);
        } else {
            to.set(key, from.get(key));
        }
        to.setComments(key, from.getComments(key));
        to.setInlineComments(key, from.getInlineComments(key));
    }
}
