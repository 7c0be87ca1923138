// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's main scoreboard and its teams): teams of player names.
package dev.lz1.standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** The server's one scoreboard; an entry is in at most one of its teams. */
final class StandInScoreboard implements Scoreboard, ScoreboardManager {
    private final Map<String, ScoreboardTeam> teams = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (ScoreboardTeam team : teams.values()) {
            if (team.entries.contains(entry)) {
                return team;
            }
        }
        return null;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        ScoreboardTeam team = new ScoreboardTeam(name);
        teams.put(name, team);
        return team;
    }

    private final class ScoreboardTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private String prefix = "";
        private String suffix = "";

        ScoreboardTeam(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            // A null prefix becomes empty here, as does a null suffix below, whereas Bukkit's Team
            // rejects null with IllegalArgumentException.
            this.prefix = prefix == null ? "" : prefix;
        }

        @Override
        public void setSuffix(String suffix) {
            this.suffix = suffix == null ? "" : suffix;
        }

        @Override
        public void addEntry(String entry) {
            for (ScoreboardTeam team : teams.values()) {
                team.entries.remove(entry);
            }
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }
    }
}
