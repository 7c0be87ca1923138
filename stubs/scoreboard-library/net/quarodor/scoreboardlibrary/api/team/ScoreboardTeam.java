// Stand-in for the scoreboard library's team, compiled into srnkSMP: only the member
// NameTagManager calls.
package net.quarodor.scoreboardlibrary.api.team;

public interface ScoreboardTeam {

  /**
   * The display every viewer sees unless given another one.
   */
  TeamDisplay defaultDisplay();
}
