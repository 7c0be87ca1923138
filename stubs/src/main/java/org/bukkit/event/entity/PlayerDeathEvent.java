// Stand-in for the Bukkit server API's PlayerDeathEvent, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Fired when a player dies. */
public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) {
        this.player = player;
    }

    /** The player who died. */
    public Player getEntity() {
        return player;
    }
}
