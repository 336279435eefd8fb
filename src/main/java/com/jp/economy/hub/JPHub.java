/*
 * The entry point of the hub package, whose helpers (ConfigUpdater) keep the plugin's files in its
 * data folder up to date. install runs first in onEnable and makes sure that folder exists before
 * any file is saved into it or updated there.
 */
package com.jp.economy.hub;

import org.bukkit.plugin.java.JavaPlugin;

public final class JPHub {

    private JPHub() {
    }

    public static void install(JavaPlugin plugin) {
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create the folder " + plugin.getDataFolder());
        }
    }
}
