// Stand-in for the Bukkit server API's ScoreboardManager, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
