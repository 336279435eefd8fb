/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: an expansion answers %identifier_params% and
 * is kept, while registered, in the registry that PlaceholderAPI.setPlaceholders reads.
 */
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    /** The registered expansion of an identifier, or null. */
    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(identifier.toLowerCase(Locale.ROOT));
    }
}
