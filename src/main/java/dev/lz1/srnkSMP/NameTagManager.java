package dev.lz1.srnkSMP;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.megavex.scoreboardlibrary.api.ScoreboardLibrary;
import net.megavex.scoreboardlibrary.api.exception.NoPacketAdapterAvailableException;
import net.megavex.scoreboardlibrary.api.noop.NoopScoreboardLibrary;
import net.megavex.scoreboardlibrary.api.team.ScoreboardTeam;
import net.megavex.scoreboardlibrary.api.team.TeamDisplay;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Manages player name tags using ScoreboardLibrary for packet-based display.
 *
 * This manager uses the ScoreboardLibrary to create one team per player whose
 * prefix is shown before the player's name; the prefix supports legacy section color codes.
 */
public class NameTagManager {

    private final ScoreboardLibrary scoreboardLibrary;
    private final net.megavex.scoreboardlibrary.api.team.TeamManager teamManager;
    /**
     * Maps each player's UUID to the id of the team that holds their name entry; the map is
     * concurrent because it may be read outside the main thread.
     */
    private final Map<UUID, String> playerTeamIds;
    private final Plugin plugin;

    /**
     * Constructs a new NameTagManager.
     *
     * @param plugin The plugin instance
     */
    public NameTagManager(Plugin plugin) {
        this.plugin = plugin;
        this.playerTeamIds = new ConcurrentHashMap<>();

        ScoreboardLibrary library;
        try {
            // Without a packet adapter a no-op library stands in, so the rest of the class runs
            // unchanged and name tags are simply not shown.
            library = ScoreboardLibrary.loadScoreboardLibrary(plugin);
        } catch (NoPacketAdapterAvailableException e) {
            library = new NoopScoreboardLibrary();
            Bukkit.getLogger().warning("No scoreboard packet adapter available! Name tags will not work.");
        }
        this.scoreboardLibrary = library;
        this.teamManager = scoreboardLibrary.createTeamManager();
    }

    /**
     * Updates or creates a name tag for the specified player with the given prefix.
     *
     * If the player doesn't have a team yet, a new one will be created.
     * If the player already has a team, the prefix will be updated.
     *
     * @param player The player whose name tag should be updated
     * @param prefix The prefix to display before the player's name (supports color codes)
     * @param color Currently unused; the player's name is always shown in white
     */
    public void updatePlayerNameTag(Player player, String prefix, ChatColor color) {
        UUID playerUuid = player.getUniqueId();
        // The id is "srnk_" plus the first 8 UUID characters, e.g. 123e4567-e89b-... gives
        // "srnk_123e4567".
        String teamId = "srnk_" + playerUuid.toString().substring(0, 8);

        String oldTeamId = playerTeamIds.get(playerUuid);
        // Removes the player's entry from a previously recorded team when its id differs from the
        // current one.
        if (oldTeamId != null && !oldTeamId.equals(teamId)) {
            removePlayerFromTeam(player, oldTeamId);
        }

        // Reuses the existing team, so repeated updates change the same team.
        ScoreboardTeam team = teamManager.createIfAbsent(teamId);
        TeamDisplay display = team.defaultDisplay();

        // A null or empty prefix leaves any earlier prefix on the team unchanged.
        if (prefix != null && !prefix.isEmpty()) {
            display.prefix(LegacyComponentSerializer.legacySection().deserialize(prefix));
        }

        // The name colour is always white; the color argument is not applied.
        display.playerColor(NamedTextColor.WHITE);

        // Entries are player names, not UUIDs.
        display.addEntry(player.getName());

        // The player also becomes a viewer, so they see the team displays.
        teamManager.addPlayer(player);

        playerTeamIds.put(playerUuid, teamId);
    }

    /**
     * Makes the specified player register themselves as a viewer, allowing them to see
     * name tags from other players who use this manager.
     *
     * @param player The player who should see the name tags
     */
    public void registerViewer(Player player) {
        teamManager.addPlayer(player);
    }

    /**
     * Resets the name tag for the specified player.
     *
     * @param player The player whose name tag should be removed/reset
     */
    public void resetPlayerNameTag(Player player) {
        UUID playerUuid = player.getUniqueId();
        // Only players with a recorded team are detached. The team itself stays in the manager and
        // is reused by createIfAbsent.
        String teamId = playerTeamIds.remove(playerUuid);

        if (teamId != null) {
            removePlayerFromTeam(player, teamId);
        }
    }

    /**
     * Removes a player from their team.
     *
     * @param player The player to remove from the team
     * @param teamId The ID of the team
     */
    private void removePlayerFromTeam(Player player, String teamId) {
        ScoreboardTeam team = teamManager.team(teamId);

        if (team != null) {
            TeamDisplay display = team.defaultDisplay();
            display.removeEntry(player.getName());
        }
    }

    /**
     * Resets the player's name tag and removes the player as a viewer from the team manager.
     *
     * @param player The player to clean up
     */
    public void cleanup(Player player) {
        resetPlayerNameTag(player);
        // The name entry is removed before the player stops being a viewer.
        teamManager.removePlayer(player);
    }

    /**
     * Closes the ScoreboardLibrary and cleans up all resources.
     */
    public void close() {
        try {
            // Failures on close are logged, never thrown.
            scoreboardLibrary.close();
        } catch (Exception e) {
            Bukkit.getLogger().warning("Failed to close ScoreboardLibrary: " + e.getMessage());
        }
    }

    /**
     * Converts a ChatColor to NamedTextColor.
     *
     * @param chatColor The ChatColor to convert
     * @return The corresponding NamedTextColor, or null if not found
     */
    private NamedTextColor convertChatColorToNamedTextColor(ChatColor chatColor) {
        if (chatColor == null) {
            return null;
        }

        return switch (chatColor) {
            case BLACK -> NamedTextColor.BLACK;
            case DARK_BLUE -> NamedTextColor.DARK_BLUE;
            case DARK_GREEN -> NamedTextColor.DARK_GREEN;
            case DARK_AQUA -> NamedTextColor.DARK_AQUA;
            case DARK_RED -> NamedTextColor.DARK_RED;
            case DARK_PURPLE -> NamedTextColor.DARK_PURPLE;
            case GOLD -> NamedTextColor.GOLD;
            case GRAY -> NamedTextColor.GRAY;
            case DARK_GRAY -> NamedTextColor.DARK_GRAY;
            case BLUE -> NamedTextColor.BLUE;
            case GREEN -> NamedTextColor.GREEN;
            case AQUA -> NamedTextColor.AQUA;
            case RED -> NamedTextColor.RED;
            case LIGHT_PURPLE -> NamedTextColor.LIGHT_PURPLE;
            case YELLOW -> NamedTextColor.YELLOW;
            case WHITE -> NamedTextColor.WHITE;
            // Formatting codes such as BOLD or RESET have no colour and map to null.
            default -> null;
        };
    }
}
