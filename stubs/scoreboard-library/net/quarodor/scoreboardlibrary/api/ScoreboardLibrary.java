// Stand-in for the scoreboard library's entry point, compiled into srnkSMP in place of the
// library, which no registry here serves: only the members NameTagManager calls.
package net.quarodor.scoreboardlibrary.api;

import net.quarodor.scoreboardlibrary.api.exception.NoPacketAdapterAvailableException;
import net.quarodor.scoreboardlibrary.api.team.TeamManager;

import org.bukkit.plugin.Plugin;

public interface ScoreboardLibrary {

  /**
   * The stand-in has no packet adapter for any server, so loading always fails and callers fall
   * back to the no-op library.
   */
  static ScoreboardLibrary loadScoreboardLibrary(Plugin plugin) throws NoPacketAdapterAvailableException {
    throw new NoPacketAdapterAvailableException();
  }

  TeamManager createTeamManager();

  void close();
}
