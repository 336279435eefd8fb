/* Stand-in for Paper's RegisteredListener: one @EventHandler method of a registered listener. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final JavaPlugin plugin;

    public RegisteredListener(Listener listener, Method method, JavaPlugin plugin) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * This stub keeps no priority or ignoreCancelled setting, unlike Bukkit, so cancelled events
     * still reach the method.
     */
    public void callEvent(Event event) {
        if (!method.getParameterTypes()[0].isInstance(event)) {
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException error) {
            plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                    + " to " + plugin.getName(), error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
