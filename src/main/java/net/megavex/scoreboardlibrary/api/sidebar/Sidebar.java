package net.megavex.scoreboardlibrary.api.sidebar;

import java.util.Collection;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.megavex.scoreboardlibrary.api.objective.ScoreFormat;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Range;

/**
 * Implementations come from the library. Callers use this interface but must not implement or
 * extend it.
 */
@ApiStatus.NonExtendable
public interface Sidebar {
  /**
   * The maximum number of lines a sidebar can have
   */
  int MAX_LINES = 15;

  /**
   * The maximum number of lines this sidebar has
   *
   * @return max lines
   */
  @Range(from = 1, to = Integer.MAX_VALUE) int maxLines();

  @NotNull
  String objectiveName();

  /**
   * Locale used for rendering messages for this sidebar
   *
   * @return locale
   */
  @Nullable Locale locale();

  /**
   * Gets the line of a given index
   *
   * @return the line value
   */
  @Nullable Component line(@Range(from = 0, to = Integer.MAX_VALUE - 1) int index);

  default void line(@Range(from = 0, to = Integer.MAX_VALUE - 1) int index, @Nullable ComponentLike value) {
    // A null format is passed on, leaving score formatting to the three-argument overload.
    line(index, value, null);
  }

  void line(@Range(from = 0, to = Integer.MAX_VALUE - 1) int index, @Nullable ComponentLike value, @Nullable ScoreFormat format);

  default void clearLines() {
    // Sets every index from 0 to maxLines() - 1 to null. maxLines() is re-read on each iteration.
    for (int i = 0; i < maxLines(); i++) {
      line(i, null);
    }
  }

  void refreshLine(@Range(from = 0, to = Integer.MAX_VALUE - 1) int index);

  default void refreshLines() {
    // Covers the same index range as clearLines, one refreshLine call per index.
    for (int i = 0; i < maxLines(); i++) {
      refreshLine(i);
    }
  }

  @NotNull Component title();

  void title(@NotNull ComponentLike title);

  void refreshTitle();

  @NotNull Collection<Player> players();

  boolean addPlayer(@NotNull Player player);

  default void addPlayers(@NotNull Collection<Player> players) {
    // The boolean results are discarded, so callers get no per-player outcome.
    for (Player player : players) {
      addPlayer(player);
    }
  }

  boolean removePlayer(@NotNull Player player);

  default void removePlayers(@NotNull Collection<Player> players) {
    // As with addPlayers, individual removal results are dropped.
    for (Player player : players) {
      removePlayer(player);
    }
  }

  void close();

  boolean closed();
}
