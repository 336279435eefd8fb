/* Stand-in for Paper's World: dropping an item prints it, as nothing else of a world is played here. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + name + "] dropped " + item.describe() + " at " + location.x() + " " + location.y() + " " + location.z());
    }
}
