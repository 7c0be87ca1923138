// Stand-in for the scoreboard library's team display, compiled into srnkSMP: only the members
// NameTagManager calls.
package net.quarodor.scoreboardlibrary.api.team;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public interface TeamDisplay {

  void prefix(Component prefix);

  void playerColor(NamedTextColor color);

  boolean addEntry(String entry);

  boolean removeEntry(String entry);
}
