// Stand-in for the scoreboard library's no-op implementation, compiled into srnkSMP: it keeps
// teams, entries and viewers in memory and sends nothing to any client.
package net.quarodor.scoreboardlibrary.api.noop;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.quarodor.scoreboardlibrary.api.ScoreboardLibrary;
import net.quarodor.scoreboardlibrary.api.team.ScoreboardTeam;
import net.quarodor.scoreboardlibrary.api.team.TeamDisplay;
import net.quarodor.scoreboardlibrary.api.team.TeamManager;

import org.bukkit.entity.Player;

public class NoopScoreboardLibrary implements ScoreboardLibrary {

  @Override
  public TeamManager createTeamManager() {
    return new NoopTeamManager();
  }

  @Override
  public void close() {
  }

  private static class NoopTeamManager implements TeamManager {
    private final Map<String, ScoreboardTeam> teams = new ConcurrentHashMap<>();
    private final Set<Player> players = ConcurrentHashMap.newKeySet();

    @Override
    public ScoreboardTeam createIfAbsent(String name) {
      return teams.computeIfAbsent(name, key -> new NoopTeam());
    }

    @Override
    public ScoreboardTeam team(String name) {
      return teams.get(name);
    }

    @Override
    public boolean addPlayer(Player player) {
      return players.add(player);
    }

    @Override
    public boolean removePlayer(Player player) {
      return players.remove(player);
    }
  }

  private static class NoopTeam implements ScoreboardTeam, TeamDisplay {
    private final Set<String> entries = ConcurrentHashMap.newKeySet();

    @Override
    public TeamDisplay defaultDisplay() {
      return this;
    }

    @Override
    public void prefix(Component prefix) {
      // Nothing is shown, so the prefix is not kept.
    }

    @Override
    public void playerColor(NamedTextColor color) {
      // Nothing is shown, so the colour is not kept.
    }

    @Override
    public boolean addEntry(String entry) {
      return entries.add(entry);
    }

    @Override
    public boolean removeEntry(String entry) {
      return entries.remove(entry);
    }
  }
}
