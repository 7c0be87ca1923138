// Stand-in for the Bukkit server API's OfflinePlayer, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit;

import java.util.UUID;

/** A player the server may or may not have seen, online or not. */
public interface OfflinePlayer {
    /** The last known name, or null for a player never seen. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    /** Milliseconds since the epoch when the player was last seen, or 0 if unknown. */
    long getLastPlayed();
}
