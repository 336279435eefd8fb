/*
 * Stand-in for Paper's PluginManager: the plugins by name, the permission defaults of their
 * plugin.yml, listeners and events.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void add(JavaPlugin plugin) {
        plugins.add(plugin);
        permissionDefaults.putAll(plugin.getDescription().getPermissionDefaults());
    }

    public List<JavaPlugin> plugins() {
        return plugins;
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** Whether a player who is not an op holds a permission: plugin.yml's default true or "not op". */
    public boolean isDefaultPermission(String permission) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("not op");
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared by the listener's own class are found, not the public ones it
        // inherits, which Paper also registers.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.getAnnotation(EventHandler.class) == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            try {
                Method handlers = method.getParameterTypes()[0].getMethod("getHandlerList");
                ((HandlerList) handlers.invoke(null)).register(new RegisteredListener(listener, method, (JavaPlugin) plugin));
            } catch (ReflectiveOperationException error) {
                throw new IllegalArgumentException("No handler list for " + method, error);
            }
        }
    }

    public void callEvent(Event event) {
        // Listeners run in the order they were registered, with no event priority as Paper has.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (listener.getPlugin().isEnabled()) {
                listener.callEvent(event);
            }
        }
    }
}
