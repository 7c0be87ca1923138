// Stand-in for the Bukkit server API's Sound, for the srnkSMP stand-in server: a few common sounds, the one srnkSMP plays among them.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    UI_BUTTON_CLICK
}
