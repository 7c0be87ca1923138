// Stand-in for the scoreboard library's score format, compiled into srnkSMP: Sidebar names the
// type and nothing in srnkSMP calls a member of it.
package net.quarodor.scoreboardlibrary.api.objective;

public interface ScoreFormat {
}
