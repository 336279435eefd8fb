/* Stand-in for Paper's EquipmentSlot: the main hand. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
