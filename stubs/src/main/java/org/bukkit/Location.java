/* Stand-in for Paper's Location: a position. */
package org.bukkit;

public record Location(double x, double y, double z) {
}
