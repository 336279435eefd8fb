/* Stand-in for Paper's HandlerList: who listens to one kind of event. */
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(RegisteredListener listener) {
        listeners.add(listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }

    /** Forgets every listener of a plugin, in every handler list. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.listeners.removeIf(listener -> listener.getPlugin() == plugin);
        }
    }
}
