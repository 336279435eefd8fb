/* Stand-in for Paper's Location: a world and a position. */
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
