// Stand-in for the scoreboard library's packet-based team manager, compiled into srnkSMP: only
// the members NameTagManager calls.
package net.quarodor.scoreboardlibrary.api.team;

import org.bukkit.entity.Player;

public interface TeamManager {

  ScoreboardTeam createIfAbsent(String name);

  /**
   * @return the team with this name, or null
   */
  ScoreboardTeam team(String name);

  /**
   * Makes the player a viewer of this manager's teams.
   */
  boolean addPlayer(Player player);

  boolean removePlayer(Player player);
}
