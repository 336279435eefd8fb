/*
 * Keeps a resource file in the data folder in step with the jar's copy by comparing integer
 * style-version keys. The jar stream is parsed only when the file already exists and
 * auto-update-style, which defaults to true, is on. A missing style-version counts as 0 on both
 * sides, so a bundled file without the key never replaces anything. The old file is renamed before
 * saveResource writes the new copy with overwrite set.
 */
package com.jp.economy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Replaces an old-style file with the bundled one when the bundled style-version key is higher
 * than the one in the file. The previous file is moved to *.old-v&lt;N&gt;.yml instead of being
 * overwritten or deleted. A missing file is saved fresh; if auto-update-style is off, an existing
 * file is left alone.
 */
public final class StyleUpdater {

    private StyleUpdater() {}

    public static void refresh(JavaPlugin plugin, String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        // The bundled stream is closed on every return, including the early ones.
        try (InputStream bundled = plugin.getResource(resource)) {
            if (bundled == null) {
                return;
            }
            if (!target.exists()) {
                plugin.saveResource(resource, false);
                return;
            }
            if (!plugin.getConfig().getBoolean("auto-update-style", true)) {
                return;
            }
            int latest = YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8))
                    .getInt("style-version", 0);
            int current = YamlConfiguration.loadConfiguration(target).getInt("style-version", 0);
            // Equal or higher versions are left alone, so a file whose number was edited upward is
            // never replaced.
            if (current >= latest) {
                return;
            }
            // settings.yml at version 2 is backed up as settings.old-v2.yml; a name that does not end
            // in .yml keeps its full name, as in x.txt.old-v2.yml.
            String baseName = target.getName();
            if (baseName.endsWith(".yml")) {
                baseName = baseName.substring(0, baseName.length() - 4);
            }
            File backup = new File(target.getParentFile(), baseName + ".old-v" + current + ".yml");
            // REPLACE_EXISTING overwrites an earlier backup of the same version. If the move
            // throws, saveResource is skipped and the user's file stays where it was.
            Files.move(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.saveResource(resource, true);
            plugin.getLogger().info("Updated " + resource + " to the new style (v" + latest
                    + "). Your previous file was saved as " + backup.getName() + ".");
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not update " + resource + ": " + exception.getMessage());
        }
    }
}
