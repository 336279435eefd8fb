/* Stand-in for Paper's EquipmentSlot: the hands. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
