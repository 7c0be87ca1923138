package dev.lz1.srnkSMP;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles team subcommands. Every handler returns true, even on bad input, and sends its own usage
 * or error text, so the caller never falls back to a generic usage reply.
 */
public class Command implements CommandExecutor {

    private final TeamManager teamManager;
    private final TeamListener teamListener;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    /**
     * Per-player toggles keyed by UUID and shared by all instances through static access. A
     * missing entry reads as false.
     */
    private static ConcurrentHashMap<UUID, Boolean> inTeamChannel = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<UUID, Boolean> inAllyChannel = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<UUID, Boolean> lightMode = new ConcurrentHashMap<>();


    private boolean teamList(CommandSender sender, String[] args) {
        // Get language for console senders
        String language = sender instanceof Player ? null : 
                messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                
        if (teamManager.getAllTeams().isEmpty()) {
            if (sender instanceof Player) {
                messageManager.sendMessage((Player) sender, Message.NONE);
            } else {
                sender.sendMessage(messageManager.getMessage(language, Message.NONE));
            }
            return true;
        }

        if (sender instanceof Player player) {
            messageManager.sendMessage(player, Message.TEAM_LIST_HEADER);

            for (Team team : teamManager.getAllTeams()) {
                // This name can be null for a player the server has never seen.
                String leaderName = Bukkit.getOfflinePlayer(team.getLeader()).getName();
                messageManager.sendMessage(player, Message.TEAM_LIST_ENTRY,
                    team.getColor() + team.getName(),
                    leaderName,
                    team.getMemberCount(),
                    configManager.getTeamMaxMembers());
            }
        } else {
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_LIST_HEADER));
            for (Team team : teamManager.getAllTeams()) {
                String leaderName = Bukkit.getOfflinePlayer(team.getLeader()).getName();
                sender.sendMessage(messageManager.getMessage(language, Message.TEAM_LIST_ENTRY,
                    team.getColor() + team.getName(),
                    leaderName,
                    team.getMemberCount(),
                    configManager.getTeamMaxMembers()));
            }
        }
        return true;
    }

    private boolean teamMessage(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_MESSAGE);
            return true;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        // Check if it's delete
        String action = args[1].toLowerCase();
        // The action is lower-cased, so "DELETE" and "Add" also match.
        if (action.equals("delete")) {
            // A null or empty message both count as having no message. Deleting stores "" instead
            // of null.
            if (team.getMessage() == null || team.getMessage().isEmpty()) {
                messageManager.sendMessage(player, Message.TEAM_MESSAGE_ALREADY_EMPTY);
                return true;
            }
            team.setMessage("");
            teamManager.markDirty();
            messageManager.sendMessage(player, Message.TEAM_MESSAGE_DELETED);
            return true;
        }

        // Check if it's add
        if (action.equals("add")) {
            // "add" needs at least one word of text after it.
            if (args.length < 3) {
                messageManager.sendMessage(player, Message.USAGE_TEAM_MESSAGE);
                return true;
            }
        } else {
            // Invalid action - show usage
            messageManager.sendMessage(player, Message.USAGE_TEAM_MESSAGE);
            return true;
        }

        // Join the rest of the arguments starting from args[2]
        StringBuilder messageBuilder = new StringBuilder();
        // Words from index 2 are joined with single spaces and the trailing space is trimmed. For
        // example, [message, add, Hello, team] gives "Hello team".
        for (int i = 2; i < args.length; i++) {
            messageBuilder.append(args[i]).append(" ");
        }
        String finalMessage = messageBuilder.toString().trim();

        team.setMessage(finalMessage);
        teamManager.markDirty();
        messageManager.sendMessage(player, Message.TEAM_MESSAGE_SET);
        return true;
    }

    private boolean teamChat(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        // Toggle team chat channel
        boolean inChannel = inTeamChannel.getOrDefault(player.getUniqueId(), false);
        // Turning team chat on also clears ally chat. Through these two toggles a player is never
        // in both channels at once.
        inTeamChannel.put(player.getUniqueId(), !inChannel);
        
        // Disable ally chat if enabling team chat
        if (!inChannel) {
            inAllyChannel.put(player.getUniqueId(), false);
            messageManager.sendMessage(player, Message.TEAM_CHAT_ENABLED);
        } else {
            messageManager.sendMessage(player, Message.TEAM_CHAT_DISABLED);
        }
        return true;
    }

    public static boolean isInTeamChannel(UUID uuid) {
        return inTeamChannel.getOrDefault(uuid, false);
    }

    private boolean allyChat(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        Alliance alliance = teamManager.getAlliance(team.getName());
        if (alliance == null) {
            messageManager.sendMessage(player, Message.ALLY_NOT_IN_ALLIANCE);
            return true;
        }

        // Toggle ally chat channel
        boolean inChannel = inAllyChannel.getOrDefault(player.getUniqueId(), false);
        // The reverse of the team toggle: turning ally chat on clears team chat.
        inAllyChannel.put(player.getUniqueId(), !inChannel);
        
        // Disable team chat if enabling ally chat
        if (!inChannel) {
            inTeamChannel.put(player.getUniqueId(), false);
            messageManager.sendMessage(player, Message.ALLY_CHAT_ENABLED);
        } else {
            messageManager.sendMessage(player, Message.ALLY_CHAT_DISABLED);
        }
        return true;
    }

    public static boolean isInAllyChannel(UUID uuid) {
        return inAllyChannel.getOrDefault(uuid, false);
    }

    /**
     * These write false instead of removing the entry. Either way, the getters report false.
     */
    public static void disableAllyChannel(UUID uuid) {
        inAllyChannel.put(uuid, false);
    }

    public static void disableTeamChannel(UUID uuid) {
        inTeamChannel.put(uuid, false);
    }

    public static void disableLightMode(UUID uuid) {
        lightMode.put(uuid, false);
    }

    private boolean teamColor(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_COLOR);
            player.sendMessage(org.bukkit.ChatColor.GRAY + "Available colors:");
            player.sendMessage(org.bukkit.ChatColor.RED + "red" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.GOLD + "gold" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.YELLOW + "yellow" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.GREEN + "green");
            player.sendMessage(org.bukkit.ChatColor.AQUA + "aqua" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.BLUE + "blue" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.LIGHT_PURPLE + "light_purple" + org.bukkit.ChatColor.GRAY + ", " + org.bukkit.ChatColor.WHITE + "white");
            return true;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        try {
            // Any ChatColor constant name is accepted, in any case, including names not in the
            // list above, such as "dark_red". Unknown names throw IllegalArgumentException and get
            // the usage reply.
            org.bukkit.ChatColor color = org.bukkit.ChatColor.valueOf(args[1].toUpperCase());
            team.setColor(color);
            teamManager.markDirty();
            // This runs after setColor so member displays pick up the new color.
            teamListener.updateAllTeamMemberDisplays(team);
            messageManager.sendMessage(player, Message.TEAM_COLOR_CHANGED, color.toString(), args[1].toLowerCase());
        } catch (IllegalArgumentException e) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_COLOR);
        }
        return true;
    }

    private boolean teamName(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_NAME);
            return true;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        // Only one word is taken, so "name Red Wolves" renames the team to "Red".
        String newName = args[1]; // Use first argument only
        String oldName = team.getName();
        
        // Check length limit
        int maxNameLength = configManager.getTeamMaxNameLength();
        // A limit of zero or less means no limit. With a limit of 16, a 17-character name is
        // rejected.
        if (maxNameLength > 0 && newName.length() > maxNameLength) {
            messageManager.sendMessage(player, Message.TEAM_NAME_TOO_LONG, maxNameLength);
            return true;
        }
        
        // Check if it's the same name
        if (newName.equals(oldName)) {
            messageManager.sendMessage(player, Message.TEAM_NAME_EXISTS);
            return true;
        }
        
        // Check if name exists
        if (teamManager.teamExists(newName)) {
            messageManager.sendMessage(player, Message.TEAM_NAME_EXISTS);
            return true;
        }

        // Displays and broadcasts only happen if the rename succeeded.
        if (teamManager.renameTeam(oldName, newName)) {
            // Update all team member displays
            teamListener.updateAllTeamMemberDisplays(team);
            
            // Broadcast to all team members
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                // Offline members are skipped, because getPlayer returns null for them.
                if (member != null && member.isOnline()) {
                    // The team's color is prefixed to the new name.
                    messageManager.sendMessage(member, Message.TEAM_NAME_CHANGED, team.getColor() + newName);
                }
            }
        } else {
            player.sendMessage(org.bukkit.ChatColor.RED + "Failed to change team name.");
        }
        return true;
    }

    private boolean teamPvp(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_PVP);
            return true;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        String setting = args[1].toLowerCase();
        if (setting.equals("on")) {
            // Every change is marked dirty so the team data is saved.
            team.setPvpEnabled(true);
            teamManager.markDirty();
            // Broadcast to all team members
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    messageManager.sendMessage(member, Message.TEAM_PVP_ENABLED);
                }
            }
        } else if (setting.equals("off")) {
            team.setPvpEnabled(false);
            teamManager.markDirty();
            // Broadcast to all team members
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    messageManager.sendMessage(member, Message.TEAM_PVP_DISABLED);
                }
            }
        } else {
            messageManager.sendMessage(player, Message.USAGE_TEAM_PVP);
        }
        return true;
    }


    private boolean teamLight(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        // Light mode is recorded as on only when the listener reports success. On failure nothing
        // is stored and no reply is sent from here. Turning it off always records false.
        boolean currentMode = lightMode.getOrDefault(player.getUniqueId(), false);
        
        if (!currentMode) {
            // Enable light mode
            boolean success = teamListener.enableLightMode(player, team);
            if (success) {
                lightMode.put(player.getUniqueId(), true);
                messageManager.sendMessage(player, Message.TEAM_LIGHT_ENABLED);
            }
        } else {
            // Disable light mode
            teamListener.disableLightMode(player);
            lightMode.put(player.getUniqueId(), false);
            messageManager.sendMessage(player, Message.TEAM_LIGHT_DISABLED);
        }
        return true;
    }

    public static boolean isLightMode(UUID uuid) {
        return lightMode.getOrDefault(uuid, false);
    }

}
