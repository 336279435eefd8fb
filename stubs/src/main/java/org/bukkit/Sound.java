/* Stand-in for Paper's Sound: the sounds that the plugin's defaults and config.yml name. */
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO, ITEM_BOOK_PAGE_TURN,
    ENTITY_PLAYER_LEVELUP
}
