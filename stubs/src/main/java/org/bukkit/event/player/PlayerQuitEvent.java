// Stand-in for the Bukkit server API's PlayerQuitEvent, for the srnkSMP stand-in server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player leaves, while still counted as online. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
