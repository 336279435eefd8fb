/*
 * Stand-in for Paper's Player: a name, an inventory, permissions (an op holds every one, others
 * those that plugin.yml gives by default), and messages and sounds printed as "[NAME] ...".
 */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile boolean online;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = Server.uuidOf(name);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Only players who joined are ever made, so every one of them has played before. */
    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op holds even a permission whose plugin.yml default is false, which Paper denies to
        // ops unless it is granted.
        return server.isOp(name) || server.getPluginManager().isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public boolean canSee(Player other) {
        return true;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        // A fixed point wherever the player is, unlike Paper, which gives where the player stands.
        return new Location(0, 64, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.name(), volume, pitch);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound + " " + volume + " " + pitch);
    }
}
