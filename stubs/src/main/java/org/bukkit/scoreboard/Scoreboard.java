// Stand-in for the Bukkit server API's Scoreboard, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
    /** The team holding the entry (a player name), or null. */
    Team getEntryTeam(String entry);

    Team getTeam(String name);

    /** @throws IllegalArgumentException if a team of that name exists */
    Team registerNewTeam(String name);
}
