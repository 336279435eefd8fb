/* Stand-in for Paper's ServicesManager: providers of a service, the highest priority first. */
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This stub is a concrete class, whereas Bukkit's ServicesManager is an interface.
 */
public final class ServicesManager {
    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Registration> registrations = new ArrayList<>();

    /**
     * No ServiceRegisterEvent is fired here, unlike Bukkit's own services manager.
     */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public synchronized void unregister(Class<?> service, Object provider) {
        registrations.removeIf(entry -> entry.service() == service && entry.provider() == provider);
    }

    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(entry -> entry.plugin() == plugin);
    }

    /** The registered provider of a service with the highest priority, or null. */
    public synchronized <T> T load(Class<T> service) {
        return new ArrayList<>(registrations).stream()
                .filter(entry -> entry.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(entry -> service.cast(entry.provider()))
                .orElse(null);
    }
}
