// Stand-in for the Bukkit server API's GameMode, for the srnkSMP stand-in server.
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
