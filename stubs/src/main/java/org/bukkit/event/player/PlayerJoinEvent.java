// Stand-in for the Bukkit server API's PlayerJoinEvent, for the srnkSMP stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player has joined. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
