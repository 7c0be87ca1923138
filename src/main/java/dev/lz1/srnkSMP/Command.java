/*
 * Turns each command the plugin registers into a call on one private handler, chosen by the
 * command's registered name and then by its first argument. The team, ally, tpaset and srnksmp
 * commands accept any sender. All other commands are refused unless the sender is a Player.
 * Handlers check their input, then hand the real work to TeamManager (teams, invites, alliances),
 * TeleportManager (requests) or PlayerPreferenceManager (language), and report through
 * MessageManager. Direct changes to a Team object are followed by TeamManager.markDirty, and
 * TeamListener refreshes display names. The static maps for chat channels, reply partners, light
 * mode and pending confirmations outlive any single instance and are read by other classes through
 * the public static accessors near each map.
 */
package dev.lz1.srnkSMP;

import dev.lz1.srnkSMP.compat.EntitySchedulerAdapter;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles the team commands. Destructive actions use a two-step confirmation. The first call
 * stores a PendingAction under the sender's UUID in a static map shared by every instance. A
 * second matching call, or confirmAction, then carries it out. Each player holds at most one
 * pending action, and starting another replaces it. In this class, entries are removed only when
 * an action is confirmed or when confirmAction finds one expired.
 * <p>
 * Handles team subcommands. Every handler returns true, even on bad input, and sends its own usage
 * or error text, so the caller never falls back to a generic usage reply.
 * <p>
 * Command executor for the plugin. teamAdmin handles the admin subcommands and always returns
 * true, so every failure sends its own message instead of relying on the return value.
 * <p>
 * Handles the team ally sub-commands and the reply-toggle mode. Any action that changes an
 * alliance must be issued twice within the confirmation window.
 * <p>
 * Executor for alliance, teleport request and auto-spectator commands. Handlers report bad input
 * with their own messages and then return true, except where a teleport manager result is passed
 * back.
 * <p>
 * Executor for /srnksmp. Every path returns true, so Bukkit never falls back to printing the usage
 * text from plugin.yml; each branch sends its own usage or error message instead.
 */
public class Command implements CommandExecutor {
    /**
     * Holds teams, invites, alliances and alliance requests. Handlers that change a Team object
     * directly call its markDirty afterwards, while rename, create, delete and alliance changes go
     * through its own methods.
     */
    private final TeamManager teamManager;

    /**
     * Used to rebuild player display names after membership, color or name changes, and to switch
     * the per-player light feature on and off.
     */
    private final TeamListener teamListener;

    /**
     * Supplies the config object and data folder used by reload, lang and backup, and the logger.
     * It also supplies the entity scheduler adapter used for sounds, and the global automatic
     * spectator flag toggled by autospec.
     */
    private final SrnkSMP plugin;

    /**
     * Owns teleport requests; the tpa, tpahere, tpaccept and tpdeny handlers return whatever its
     * methods return.
     */
    private final TeleportManager teleportManager;

    /**
     * Sends localized text. Player overloads choose the language per player; console paths call
     * getMessage with an explicit language code and send the result themselves.
     */
    private final MessageManager messageManager;

    /**
     * Read on every use rather than cached in fields, so limits such as maximum members, name
     * length and confirmation seconds follow a reload at once.
     */
    private final ConfigManager configManager;

    /**
     * Per-player language override; a null result means no override, and several methods then fall
     * back to the client locale.
     */
    private final PlayerPreferenceManager preferenceManager;

    /**
     * These maps are static, so every Command instance shares them. Each is keyed by player UUID
     * and safe for concurrent access.
     * <p>
     * Per-player toggles keyed by UUID and shared by all instances through static access. A
     * missing entry reads as false.
     */
    private static ConcurrentHashMap<UUID, Boolean> inTeamChannel = new ConcurrentHashMap<>();

    /**
     * Channel flag for allied chat. allyChat and teamChat keep it exclusive with inTeamChannel
     * only when a channel is switched on; switching one off does not turn the other on.
     */
    private static ConcurrentHashMap<UUID, Boolean> inAllyChannel = new ConcurrentHashMap<>();

    // 確認待ち操作を管理するマップ
    /**
     * Holds at most one pending confirmation per player UUID, shared by all instances because it
     * is static. Storing a new request of any type overwrites the previous one, so starting a
     * second confirmation cancels the first. Expired entries are not purged; they stay until
     * overwritten or consumed.
     * <p>
     * One pending action per player. Starting any confirmable action replaces whatever was pending
     * before, so beginning an "ally_deny" silently discards an unconfirmed "ally_add".
     */
    private static ConcurrentHashMap<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    /**
     * True while a player has reply-toggle mode on; set by handleRToggleCommand and cleared by
     * disableRToggle or by handleRToggleCommand itself when no reply target is available.
     */
    private static ConcurrentHashMap<UUID, Boolean> rtoggleMode = new ConcurrentHashMap<>();

    /**
     * True only after TeamListener.enableLightMode reported success; cleared by teamLight's second
     * call or disableLightMode.
     */
    private static ConcurrentHashMap<UUID, Boolean> lightMode = new ConcurrentHashMap<>();

    // 確認待ち操作のクラス
    // An action that has to be repeated before it expires to be carried out.
    /**
     * A pending action stores an absolute deadline, worked out once when it is built.
     * <p>
     * A two-step confirmation waiting to be repeated. type names the action. teamName and
     * targetName keep the raw arguments from the first request and are compared with exact string
     * equality, so the repeat must use the same spelling and case.
     */
    private static class PendingAction {

        /**
         * Compared by exact string in each handler's repeat check and in confirmAction's switch,
         * so a new type needs a matching case in both places or confirm leaves the entry in place
         * and does nothing.
         */
        String type; // "remove", "leave", "delete", "admin_remove", "admin_delete", "ally_add", "ally_accept", "ally_deny", "ally_cancel", "ally_remove", "admin_ally_add", "admin_ally_remove"

        /**
         * Stays null for types created through the one-argument constructor (leave, delete,
         * ally_cancel, ally_remove) and for admin_delete and admin_ally_remove, whose repeat
         * checks never read it.
         */
        String targetName; // プレイヤー名またはチーム名

        /**
         * Set only by the admin types, from args[1]; every player-level type leaves it null.
         */
        String teamName; // 管理者コマンド用のチーム名

        /**
         * Epoch milliseconds, not a duration.
         */
        long expiresAt;

        /**
         * The four-argument form is used directly only by the admin types; note the argument order
         * is target first, then team, so teamAdmin passes args[3] or args[4] before args[1].
         */
        PendingAction(String type, String targetName, String teamName, long expireMs) {
            this.type = type;
            this.targetName = targetName;
            this.teamName = teamName;
            // For example, with expireMs = 30000 created at time T, the deadline is T + 30000 ms.
            // Expiry is an absolute wall-clock time. Callers pass seconds * 1000L, and the long
            // literal keeps the product from overflowing int; for example, 30 seconds gives 30000
            // ms.
            // The expiry is fixed when the action is created. For example, expireMs 30000 created
            // at time T expires after T + 30000.
            this.expiresAt = System.currentTimeMillis() + expireMs;
        }

        /**
         * Used by remove, ally_add, ally_accept and ally_deny, which all compare a single name on
         * the repeat.
         */
        PendingAction(String type, String targetName, long expireMs) {
            this(type, targetName, null, expireMs);
        }

        // 対象なしの操作用のコンストラクタ
        PendingAction(String type, long expireMs) {
            // Used by leave, delete, ally_cancel and ally_remove, whose repeat checks match on
            // type alone.
            this(type, null, null, expireMs);
        }

        /**
         * This is a strict comparison: at exactly expiresAt the action still counts as live.
         * <p>
         * The comparison is strictly greater, so the action is still valid at exactly expiresAt.
         * It uses currentTimeMillis, so a change to the system clock shifts the window.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Maps a message recipient to the player who last messaged them, so /r from the recipient goes
     * back to that sender. Only handleMsgCommand and handleReplyCommand write it, and nothing in
     * this class removes entries.
     */
    private static ConcurrentHashMap<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators; no state is loaded here, and the static maps are shared with
     * every other instance.
     */
    public Command(TeamManager teamManager, TeamListener teamListener, SrnkSMP plugin, TeleportManager teleportManager, MessageManager messageManager, ConfigManager configManager, PlayerPreferenceManager preferenceManager) {
        this.teamManager = teamManager;
        this.teamListener = teamListener;
        this.plugin = plugin;
        this.teleportManager = teleportManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.preferenceManager = preferenceManager;
    }

    /**
     * The order of the checks matters: team, ally, tpaset and srnksmp come before the Player test
     * so the console can run them. Returning false happens only for a name no branch knows, and
     * that is the one case where Bukkit prints the plugin.yml usage.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            org.bukkit.command.Command command, String label, String[] args) {

        // getName is the command's registered name, not the typed label, so any alias of a command
        // lands on the same branch.
        if (command.getName().equalsIgnoreCase("team")) {
            return handleTeamCommand(sender, args);
        }
        if (command.getName().equalsIgnoreCase("ally")) {
            // Rebuilds the arguments so /ally has the same layout as /team ally, where args[1] is
            // the subcommand. For example /ally add Red becomes {"ally", "add", "Red"}, which
            // handleAllyCommand reads exactly as it reads /team ally add Red.
            String[] newArgs = new String[args.length + 1];
            newArgs[0] = "ally";
            // Copies all of the original arguments into positions 1 to args.length, leaving
            // position 0 for the "ally" marker set above.
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return handleAllyCommand(sender, newArgs);
        }
        if (command.getName().equalsIgnoreCase("tpaset")) {
            return handleTpasetCommand(sender, args);
        }

        if (command.getName().equalsIgnoreCase("srnksmp")) {
            return handleSrnkSMPCommand(sender, args);
        }

        // The pattern variable player is in scope for the rest of the method, so every branch
        // below can use it without a cast.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messageManager.getMessage(
                    messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage()),
                    Message.USAGE_PLAYERS_ONLY));
            return true;
        }

        if (command.getName().equalsIgnoreCase("msg")) {
            return handleMsgCommand(player, args);
        }
        if (command.getName().equalsIgnoreCase("r")) {
            return handleReplyCommand(player, args);
        }
        if (command.getName().equalsIgnoreCase("rtoggle")) {
            return handleRToggleCommand(player);
        }
        if (command.getName().equalsIgnoreCase("teammsg")) {
            return teamChat(player, args);
        }
        if (command.getName().equalsIgnoreCase("allychat")) {
            return allyChat(player, args);
        }
        if (command.getName().equalsIgnoreCase("tpa")) {
            return handleTpaCommand(player, args);
        }
        if (command.getName().equalsIgnoreCase("tpahere")) {
            return handleTpahereCommand(player, args);
        }
        if (command.getName().equalsIgnoreCase("tpaccept")) {
            return handleTpacceptCommand(player, args);
        }
        if (command.getName().equalsIgnoreCase("tpdeny")) {
            return handleTpdenyCommand(player, args);
        }

        // Reached only when the registered name matches none of the branches above.
        return false;
    }

    /**
     * args[0] names the recipient and every later argument is message text, so at least two
     * arguments are required.
     */
    private boolean handleMsgCommand(Player sender, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(sender, Message.MSG_USAGE);
            return true;
        }

        // Bukkit.getPlayer by name finds only online players; the isOnline test covers a player
        // who left between lookup and use.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(sender, Message.MSG_PLAYER_NOT_FOUND, args[0]);
            return true;
        }

        // Sending to yourself is refused before anything is recorded in lastMessaged.
        if (target.equals(sender)) {
            messageManager.sendMessage(sender, Message.MSG_CANNOT_MESSAGE_SELF);
            return true;
        }

        // The words are joined with single spaces and the trailing space is trimmed. For example
        // {"Bob", "hi", "there"} gives "hi there"; index 1 skips the recipient name.
        StringBuilder message = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            message.append(args[i]).append(" ");
        }
        String finalMessage = message.toString().trim();

        messageManager.sendMessage(sender, Message.MSG_YOU_TO_TARGET, target.getName(), finalMessage);
        messageManager.sendMessage(target, Message.MSG_FROM_SENDER, sender.getName(), finalMessage);
        // The sound is handed to the plugin's entity scheduler adapter for the target instead of
        // being played inline; the chat lines above are sent directly from the command call.
        plugin.getEntitySchedulerAdapter().runOnEntity(plugin, target, () -> {
            target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        });

        // Keyed by the recipient with the sender as value, so when A messages B the map gets B to
        // A and B's /r then reaches A.
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        return true;
    }

    /**
     * Unlike /msg, every argument is message text because the recipient comes from lastMessaged.
     */
    private boolean handleReplyCommand(Player sender, String[] args) {
        if (args.length < 1) {
            messageManager.sendMessage(sender, Message.REPLY_USAGE);
            return true;
        }

        // A null entry means no one has messaged this player since the static map was last filled.
        UUID lastMessagedUUID = lastMessaged.get(sender.getUniqueId());
        if (lastMessagedUUID == null) {
            messageManager.sendMessage(sender, Message.REPLY_NO_TARGET);
            return true;
        }

        // Looking up by UUID means a name change does not break the reply; an offline partner is
        // reported, but the map entry is kept for later.
        Player target = Bukkit.getPlayer(lastMessagedUUID);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(sender, Message.REPLY_TARGET_OFFLINE);
            return true;
        }

        StringBuilder message = new StringBuilder();
        // Starts from index 0, since no argument here is a player name; "/r see you" sends "see
        // you".
        for (String arg : args) {
            message.append(arg).append(" ");
        }
        String finalMessage = message.toString().trim();

        messageManager.sendMessage(sender, Message.MSG_YOU_TO_TARGET, target.getName(), finalMessage);
        messageManager.sendMessage(target, Message.MSG_FROM_SENDER, sender.getName(), finalMessage);
        plugin.getEntitySchedulerAdapter().runOnEntity(plugin, target, () -> {
            target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        });

        // Replying updates the other side too, so after A replies to B, B's own /r also points
        // back at A and the pair can keep answering each other.
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        return true;
    }

    /**
     * status and list accept console senders; every other subcommand needs a Player, and an empty
     * argument list shows help.
     */
    private boolean handleTeamCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            // Console help shows only the header, status and list lines, the two subcommands a
            // console can run.
            if (sender instanceof Player) {
                showTeamHelp((Player) sender);
            } else {
                String lang = messageManager
                        .getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_TEAM_HEADER));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_TEAM_STATUS));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_TEAM_LIST));
            }
            return true;
        }

        // Only the subcommand is lowercased; later arguments such as team and player names reach
        // the handlers exactly as typed.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "status":
                return teamStatus(sender, args);
            case "list":
                return teamList(sender, args);

            default:
                // Binds player for the nested switch, so only Player senders reach the handlers
                // that take a Player.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(messageManager.getMessage(
                            messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage()),
                            Message.USAGE_PLAYERS_ONLY));
                    return true;
                }

                switch (subCommand) {
                    case "add":
                        return teamAdd(player, args);
                    case "invite":
                        return teamInvite(player, args);
                    case "accept":
                        return teamAccept(player, args);
                    case "remove":
                        return teamRemove(player, args);
                    case "leave":
                        return teamLeave(player, args);
                    case "delete":
                        return teamDelete(player, args);
                    case "leader":
                        return teamLeader(player, args);
                    case "message":
                        return teamMessage(player, args);
                    case "chat":
                        return teamChat(player, args);
                    case "color":
                        return teamColor(player, args);
                    case "name":
                        return teamName(player, args);
                    case "pvp":
                        return teamPvp(player, args);
                    case "light":
                        return teamLight(player, args);
                    case "ally":
                        // Passes the original args, where args[1] is the ally subcommand, matching
                        // the layout onCommand builds for /ally.
                        return handleAllyCommand(sender, args);
                    case "tpahere":
                        return teamTpahere(player, args);
                    case "decline":
                        // A decline without a team name returns with no message at all.
                        if (args.length >= 2) {
                            return teamDecline(player, args[1]);
                        }
                        return true;
                    case "confirm":
                        // Carries out whatever pending action the player holds, including ally and
                        // admin actions started from other commands.
                        return confirmAction(player);
                    default:
                        showTeamHelp(player);
                        return true;
                }
        }
    }

    /**
     * Sends every help line, including leader-only, alliance and srnksmp sections, without
     * checking the player's role or permissions.
     */
    private void showTeamHelp(Player player) {
        messageManager.sendMessage(player, Message.HELP_TEAM_HEADER);
        messageManager.sendMessage(player, Message.HELP_TEAM_ADD);
        messageManager.sendMessage(player, Message.HELP_TEAM_INVITE);
        messageManager.sendMessage(player, Message.HELP_TEAM_ACCEPT);
        messageManager.sendMessage(player, Message.HELP_TEAM_LEAVE);
        messageManager.sendMessage(player, Message.HELP_TEAM_STATUS);
        messageManager.sendMessage(player, Message.HELP_TEAM_LIST);
        messageManager.sendMessage(player, Message.HELP_TEAM_CHAT);
        messageManager.sendMessage(player, Message.HELP_ALLY_CHAT);
        messageManager.sendMessage(player, Message.HELP_TEAM_LIGHT);
        messageManager.sendMessage(player, Message.HELP_LEADER_ONLY);
        messageManager.sendMessage(player, Message.HELP_TEAM_REMOVE);
        messageManager.sendMessage(player, Message.HELP_TEAM_DELETE);
        messageManager.sendMessage(player, Message.HELP_TEAM_LEADER);
        messageManager.sendMessage(player, Message.HELP_TEAM_MESSAGE);
        messageManager.sendMessage(player, Message.HELP_TEAM_COLOR);
        messageManager.sendMessage(player, Message.HELP_TEAM_NAME);
        messageManager.sendMessage(player, Message.HELP_TEAM_PVP);

        messageManager.sendMessage(player, Message.HELP_TEAM_TPAHERE);
        messageManager.sendMessage(player, Message.HELP_SECTION_BREAK);
        messageManager.sendMessage(player, Message.HELP_ALLIANCE_COMMANDS);
        messageManager.sendMessage(player, Message.HELP_ALLY_STATUS);
        messageManager.sendMessage(player, Message.HELP_ALLY_ADD);
        messageManager.sendMessage(player, Message.HELP_ALLY_ACCEPT);
        messageManager.sendMessage(player, Message.HELP_ALLY_DENY);
        messageManager.sendMessage(player, Message.HELP_ALLY_REMOVE);
        messageManager.sendMessage(player, Message.HELP_SECTION_BREAK);
        messageManager.sendMessage(player, Message.HELP_SMP_HEADER);
        messageManager.sendMessage(player, Message.HELP_SMP_LANG);
        messageManager.sendMessage(player, Message.HELP_SMP_STATUS);
    }

    /**
     * Shows the autospec and admin lines only to players holding the same permissions that
     * handleSrnkSMPCommand checks before running those subcommands.
     */
    private void showSrnkSMPHelp(Player player) {
        messageManager.sendMessage(player, Message.HELP_SMP_HEADER);
        messageManager.sendMessage(player, Message.HELP_SMP_LANG);
        messageManager.sendMessage(player, Message.HELP_SMP_STATUS);
        messageManager.sendMessage(player, Message.HELP_SMP_RELOAD);

        if (player.hasPermission("srnksmp.autospec")) {
            messageManager.sendMessage(player, Message.HELP_SMP_AUTOSPEC);
        }

        if (player.hasPermission("srnksmp.admin")) {
            messageManager.sendMessage(player, Message.HELP_SMP_ADMIN);
        }
    }

    /**
     * Creates a team named args[1] with the sender as leader; the name is the single argument, so
     * names cannot contain spaces.
     */
    private boolean teamAdd(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_ADD);
            return true;
        }

        // A player may belong to only one team, so a member of any team cannot create another.
        if (teamManager.hasTeam(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_IN_TEAM);
            return true;
        }

        String teamName = args[1];

        int maxNameLength = configManager.getTeamMaxNameLength();
        // A configured maximum of zero or less turns the length check off. With a maximum of 16, a
        // 17-character name is refused and the reply shows 16.
        if (maxNameLength > 0 && teamName.length() > maxNameLength) {
            messageManager.sendMessage(player, Message.TEAM_NAME_TOO_LONG, maxNameLength);
            return true;
        }

        // The explicit exists check gives a specific message; a false from createTeam below is
        // still reported in case it fails for another reason.
        if (teamManager.teamExists(teamName)) {
            messageManager.sendMessage(player, Message.TEAM_NAME_EXISTS);
            return true;
        }
        if (teamManager.createTeam(teamName, player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_CREATED, teamName);
            // The display name is rebuilt only after createTeam succeeds, so the team prefix
            // appears at once.
            teamListener.updatePlayerDisplayName(player);
        } else {
            messageManager.sendMessage(player, Message.TEAM_CREATE_FAILED);
        }

        return true;
    }

    /**
     * Any member, not only the leader, can invite, since only team membership is checked. The
     * invite is stored in TeamManager, and the target's clickable buttons send /team accept or
     * /team decline with the team name, which lead to teamAccept and teamDecline.
     */
    private boolean teamInvite(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_INVITE);
            return true;
        }
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {

            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        // The invitee must be online, because the invitation is delivered as chat components right
        // away.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {

            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        if (teamManager.hasTeam(target.getUniqueId())) {

            messageManager.sendMessage(player, Message.TEAM_PLAYER_ALREADY_IN_TEAM);
            return true;
        }
        // isFull gets the configured maximum. The same test runs again in teamAccept, because the
        // team may fill up between invite and accept.
        if (team.isFull(configManager.getTeamMaxMembers())) {
            messageManager.sendMessage(player, Message.TEAM_FULL, configManager.getTeamMaxMembers());
            return true;
        }
        // Only a second invite from the same team is refused; invites from other teams do not
        // block this one.
        if (teamManager.hasInvite(target.getUniqueId(), team.getName())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_INVITED);
            return true;
        }
        // The invite is recorded before any message goes out, so the buttons below point at an
        // invite that already exists.
        teamManager.addInvite(target.getUniqueId(), team.getName(), player.getUniqueId());

        TextComponent message = new TextComponent(
                messageManager.getMessage(target, Message.TEAM_INVITATION_RECEIVED, team.getColor() + team.getName()));
        target.spigot().sendMessage(message);
        // The validity seconds are only shown here; the expiry itself is handled by TeamManager.
        messageManager.sendMessage(target, Message.TEAM_INVITATION_VALIDITY,
                configManager.getTeamInviteExpireSeconds());

        TextComponent acceptButton = new TextComponent("[Accept]");
        acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
        acceptButton.setBold(true);
        // RUN_COMMAND makes the client send the command as the player who clicks, so accepting
        // goes through the normal command path and its checks.
        acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team accept " + team.getName()));
        acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messageManager.getMessage(target, Message.TEAM_INVITATION_CLICK_ACCEPT)).create()));

        TextComponent separator = new TextComponent("  ");

        TextComponent declineButton = new TextComponent("[Decline]");
        declineButton.setColor(net.md_5.bungee.api.ChatColor.RED);
        declineButton.setBold(true);
        declineButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team decline " + team.getName()));
        declineButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(messageManager.getMessage(target, Message.TEAM_INVITATION_CLICK_DENY)).create()));

        // An empty parent component holds both buttons and the separator so they arrive as one
        // chat line.
        TextComponent buttons = new TextComponent("");
        buttons.addExtra(acceptButton);
        buttons.addExtra(separator);
        buttons.addExtra(declineButton);
        target.spigot().sendMessage(buttons);

        messageManager.sendMessage(player, Message.TEAM_INVITATION_SENT, target.getName());
        return true;
    }

    /**
     * Joins the team named args[1]. The name must match the stored invite as typed, and the invite
     * is consumed on success or on the two stale cases below.
     */
    private boolean teamAccept(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_ACCEPT);
            return true;
        }
        String teamName = args[1];
        // Without a stored invite for this exact name, nothing else is checked.
        if (!teamManager.hasInvite(player.getUniqueId(), teamName)) {
            messageManager.sendMessage(player, Message.TEAM_NO_INVITATION);
            return true;
        }
        Team team = teamManager.getTeam(teamName);
        // The team was deleted after the invite was sent; the invite is dropped so it cannot be
        // retried.
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NO_LONGER_EXISTS);
            teamManager.removeInvite(player.getUniqueId(), teamName);
            return true;
        }
        // A team that filled up also consumes the invite, so the player needs a fresh invite once
        // space opens.
        if (team.isFull(configManager.getTeamMaxMembers())) {
            messageManager.sendMessage(player, Message.TEAM_NOW_FULL);
            teamManager.removeInvite(player.getUniqueId(), teamName);
            return true;
        }
        // The invite is removed only after a successful add; if addPlayerToTeam fails, the invite
        // is kept and the player can try again.
        if (teamManager.addPlayerToTeam(player.getUniqueId(), teamName)) {
            teamManager.removeInvite(player.getUniqueId(), teamName);
            messageManager.sendMessage(player, Message.TEAM_JOINED, team.getColor() + teamName);
            teamListener.updatePlayerDisplayName(player);
            // Runs after the add, so the list includes the new member, who is skipped by the
            // equals test; members that getPlayer cannot find are skipped.
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && !member.equals(player)) {
                    messageManager.sendMessage(member, Message.TEAM_MEMBER_JOINED, player.getName());
                }
            }
        } else {
            messageManager.sendMessage(player, Message.TEAM_JOIN_FAILED);
        }
        return true;
    }

    /**
     * Does nothing and sends nothing when no matching invite exists, so a repeated click on
     * Decline is silent.
     */
    private boolean teamDecline(Player player, String teamName) {
        if (teamManager.hasInvite(player.getUniqueId(), teamName)) {
            teamManager.removeInvite(player.getUniqueId(), teamName);
            messageManager.sendMessage(player, Message.TEAM_INVITATION_DECLINED, teamName);
            Team team = teamManager.getTeam(teamName);
            if (team != null) {
                // Every member the server can find is told, including the leader, since there is
                // no sender to exclude.
                for (UUID memberUUID : team.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null) {
                        messageManager.sendMessage(member, Message.TEAM_MEMBER_DECLINED, player.getName());
                    }
                }
            }
        }
        return true;
    }

    /**
     * Leader-only, two-step removal of a member named in args[1]. The first call stores a "remove"
     * entry, and a matching repeat within the window removes the member.
     */
    private boolean teamRemove(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_REMOVE);
            return true;
        }
        
        // A team lookup by the sender's UUID also proves the sender is in a team before the leader
        // test.
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }
        
        // The UUID comes only from an online player, so a member who is offline cannot be named
        // here.
        org.bukkit.entity.Player target = org.bukkit.Bukkit.getPlayer(args[1]);
        java.util.UUID targetUUID = target != null ? target.getUniqueId() : null;
        
        if (targetUUID == null) {
            // 未ログインプレイヤーの場合のみエラーメッセージを表示
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        
        // The leader cannot remove themselves; leaving as leader is also blocked in teamLeave, so
        // the leader must transfer first or delete the team.
        if (targetUUID.equals(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_CANNOT_REMOVE_SELF);
            return true;
        }
        
        // The reply echoes the argument as typed, not the player's real name.
        if (!team.isMember(targetUUID)) {
            messageManager.sendMessage(player, Message.TEAM_NOT_MEMBER, args[1]);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        // The repeat must match type and the exact args[1] text, so "Bob" followed by "bob" starts
        // a new confirmation even if both resolve to the same player. confirmAction passes the
        // stored name back, so it always matches.
        if (pending != null && !pending.isExpired() && pending.type.equals("remove") && args[1].equals(pending.targetName)) {
            // 2回目の実行 - 実際に削除
            pendingActions.remove(player.getUniqueId());
            
            if (teamManager.removePlayerFromTeam(targetUUID)) {
                messageManager.sendMessage(player, Message.TEAM_MEMBER_REMOVED, args[1]);
                if (target != null && target.isOnline()) {
                    messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                    // 表示名からチーム表示を削除
                    teamListener.updatePlayerDisplayName(target);
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_REMOVE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("remove", args[1], configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_REMOVE, args[1]);
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    /**
     * Ends the sender's membership after confirmation. Leaders are refused, because the team would
     * be left without a leader.
     */
    private boolean teamLeave(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        // Matches on type only, since the team is always the sender's own.
        if (pending != null && !pending.isExpired() && pending.type.equals("leave")) {
            // 2回目の実行 - 実際に脱退
            pendingActions.remove(player.getUniqueId());
            
            // Name and color are read before removal so the message can still show them after the
            // player has left.
            String teamName = team.getName();
            org.bukkit.ChatColor teamColor = team.getColor();
            
            if (teamManager.removePlayerFromTeam(player.getUniqueId())) {
                messageManager.sendMessage(player, Message.TEAM_LEFT, teamColor + teamName);
                // 表示名からチーム表示を削除
                teamListener.updatePlayerDisplayName(player);
                
                // チームメンバーに通知
                for (java.util.UUID memberUUID : team.getMembers()) {
                    org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                    if (member != null) {
                        messageManager.sendMessage(member, Message.TEAM_MEMBER_LEFT, player.getName());
                    }
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_LEAVE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("leave", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_LEAVE, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    /**
     * Deletes the sender's team after confirmation; only the leader may do this.
     */
    private boolean teamDelete(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }
        
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }
        
        // 確認処理
        PendingAction pending = pendingActions.get(player.getUniqueId());
        // Type-only match, as with leave: the leader has just one team to delete.
        if (pending != null && !pending.isExpired() && pending.type.equals("delete")) {
            // 2回目の実行 - 実際に削除
            pendingActions.remove(player.getUniqueId());
            
            String teamName = team.getName();
            org.bukkit.ChatColor teamColor = team.getColor();
            
            // 削除前にメンバーに通知
            for (java.util.UUID memberUUID : team.getMembers()) {
                org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                if (member != null && !member.equals(player)) {
                    messageManager.sendMessage(member, Message.TEAM_DELETED_BY_LEADER, teamColor + teamName);
                }
            }
            
            // Deletes by the captured name rather than re-reading it from the Team object.
            if (teamManager.deleteTeam(teamName)) {
                messageManager.sendMessage(player, Message.TEAM_DELETED, teamColor + teamName);
                
                // 表示名からチーム表示を削除
                for (java.util.UUID memberUUID : team.getMembers()) {
                    org.bukkit.entity.Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                    if (member != null) {
                        teamListener.updatePlayerDisplayName(member);
                    }
                }
            } else {
                messageManager.sendMessage(player, Message.TEAM_DELETE_FAILED);
            }
        } else {
            // 1回目の実行 - 確認要求
            pendingActions.put(player.getUniqueId(), new PendingAction("delete", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_DELETE, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }
        return true;
    }
    
    /**
     * Rebuilds the argument array each handler expects and calls it, so the handler finds the same
     * live entry, matches it and takes its second-step branch. For example, a pending remove of
     * Bob becomes teamRemove(player, {"remove", "Bob"}). Because the handler checks everything
     * again, a change since the first step, such as losing leadership, stops the action with the
     * usual message.
     */
    private boolean confirmAction(Player player) {
        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending == null) {
            messageManager.sendMessage(player, Message.TEAM_NO_PENDING_ACTION);
            return true;
        }
        
        // An expired entry is dropped here and reported, rather than being passed on and started
        // afresh by the handler.
        if (pending.isExpired()) {
            pendingActions.remove(player.getUniqueId());
            messageManager.sendMessage(player, Message.TEAM_CONFIRMATION_EXPIRED);
            return true;
        }
        
        // 対応するコマンドを実行（適切な引数を渡す）
        switch (pending.type) {
            case "leave":
                return teamLeave(player, new String[]{"leave"});
            case "delete":
                return teamDelete(player, new String[]{"delete"});
            case "remove":
                return teamRemove(player, new String[]{"remove", pending.targetName});
            case "admin_remove":
                // Admin actions are rebuilt in the /srnksmp layout {"admin", team, action, ...},
                // so teamAdmin checks the sender's admin permission again.
                return teamAdmin(player, new String[]{"admin", pending.teamName, "remove", pending.targetName});
            case "admin_delete":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "delete"});
            // 同盟関連
            case "admin_ally_remove":
                // Rebuilt as "ally remove"; teamAdmin re-reads the alliance status, so the second
                // step forces removal or starts the countdown depending on the status at that
                // moment.
                return teamAdmin(player, new String[]{"admin", pending.teamName, "ally", "remove"});
            case "admin_ally_add":
                return teamAdmin(player, new String[]{"admin", pending.teamName, "ally", "add", pending.targetName});
            case "ally_add":
                return allyAdd(player, new String[]{"ally", "add", pending.targetName});
            case "ally_accept":
                return allyAccept(player, new String[]{"ally", "accept", pending.targetName});
            case "ally_deny":
                return allyDeny(player, new String[]{"ally", "deny", pending.targetName});
            case "ally_cancel":
                // allyCancel and allyRemove find their target again from TeamManager, so no stored
                // name is needed.
                return allyCancel(player, new String[]{"ally", "cancel"});
            case "ally_remove":
                return allyRemove(player, new String[]{"ally", "remove"});
            // An unknown type returns without removing the entry; it stays until replaced,
            // confirmed or swept by checkExpiredActions.
            default:
                return true;
        }
    }
    
    /**
     * Hands leadership to an online member at once, with no confirmation step.
     */
    private boolean teamLeader(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_LEADER);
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
        
        Player target = org.bukkit.Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        
        // The new leader must already be a member of the sender's team; the current leader is
        // refused just below.
        if (!team.isMember(target.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_NOT_MEMBER, target.getName());
            return true;
        }
        
        if (team.isLeader(target.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_LEADER, target.getName());
            return true;
        }
        
        // リーダー交代処理
        try {
            // Teamクラスのsetterメソッドを使用
            team.setLeader(target.getUniqueId());
            // Flags TeamManager's data as changed, since the Team object was changed directly
            // rather than through a TeamManager method.
            teamManager.markDirty();
            
            // 通知
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = org.bukkit.Bukkit.getPlayer(memberUUID);
                if (member != null) {
                    if (member.equals(target)) {
                        messageManager.sendMessage(member, Message.TEAM_YOU_ARE_NOW_LEADER, team.getColor() + team.getName());
                    } else {
                        messageManager.sendMessage(member, Message.TEAM_LEADERSHIP_TRANSFERRED, target.getName());
                    }
                }
            }
        } catch (Exception e) {
            messageManager.sendMessage(player, Message.TEAM_TRANSFER_FAILED);
            e.printStackTrace();
        }
        
        return true;
    }
    
    /**
     * Shows a team's leader, message, PvP flag, alliance and members. Players get localized output
     * with a clickable ally name; the console gets plain text in the default language and must
     * name a team.
     */
    private boolean teamStatus(CommandSender sender, String[] args) {
        // コンソールの場合はデフォルト言語で表示
        String language = sender instanceof Player ? null : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
        // 引数があればそのチームのステータスを表示、なければ自分のチームを表示
        Team team;
        if (args.length < 2) {
            // コンソールの場合は引数必須
            if (!(sender instanceof Player)) {
                // This console message is fixed English text, not a localized message.
                sender.sendMessage(org.bukkit.ChatColor.RED + "Console must specify a team name: /team status <team>");
                return true;
            }
            Player player = (Player) sender;
            // 自分のチームを表示
            team = teamManager.getPlayerTeam(player.getUniqueId());
            if (team == null) {
                messageManager.sendMessage(player, Message.TEAM_STATUS_NOT_IN_TEAM_VIEW_OTHERS);
                return true;
            }
        } else {
            // 指定されたチームを表示
            team = teamManager.getTeam(args[1]);
            if (team == null) {
                if (sender instanceof Player) {
                    messageManager.sendMessage((Player) sender, Message.TEAM_NOT_FOUND);
                } else {
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NOT_FOUND));
                }
                return true;
            }
        }
        
        // Playerの場合は言語別メッセージを送信、コンソールの場合は言語を指定してメッセージを送信
        if (sender instanceof Player player) {
            messageManager.sendMessage(player, Message.TEAM_STATUS_HEADER, team.getColor() + team.getName());
            messageManager.sendMessage(player, Message.TEAM_STATUS_LEADER, Bukkit.getOfflinePlayer(team.getLeader()).getName());
            
            // The message line is left out when the team message is empty.
            if (!team.getMessage().isEmpty()) {
                messageManager.sendMessage(player, Message.TEAM_STATUS_MESSAGE, team.getMessage());
            }
            
            // PVPステータス
            String pvpStatus = team.isPvpEnabled() ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);
            messageManager.sendMessage(player, Message.TEAM_STATUS_PVP, pvpStatus);
            
            // 同盟チーム（クリック可能）
            Alliance alliance = teamManager.getAlliance(team.getName());
            if (alliance != null) {
                // 同盟相手のチーム名を取得
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                // If the partner team no longer exists, its name is still shown, in white.
                org.bukkit.ChatColor otherColor = otherTeam != null ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;
                
                // 同盟プレフィックスを取得
                String allianceLabel = messageManager.getMessage(player, Message.TEAM_STATUS_ALLIANCE, "");
                // プレースホルダーを削除
                allianceLabel = allianceLabel.replace("{0}", "");
                
                TextComponent message = new TextComponent(allianceLabel);
                
                TextComponent teamNameComponent = new TextComponent(otherTeamName);
                // Converts the Bukkit color to the chat-component color through the shared legacy
                // color character.
                teamNameComponent.setColor(ChatColor.getByChar(otherColor.getChar()));
                teamNameComponent.setUnderlined(true);
                // Clicking sends /ally status with the partner's name, which allyStatus handles.
                teamNameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ally status " + otherTeamName));
                
                String hoverText = messageManager.getMessage(player, Message.CLICK_TO_VIEW_ALLIANCE_STATUS);
                // A result beginning with "message." is treated as a key with no translation. A
                // fixed text is then used instead, in Japanese when the stored preference is "ja"
                // or, with no preference, when the client locale starts with "ja", and otherwise
                // in English.
                if (hoverText.startsWith("message.")) {
                    String lang = preferenceManager.getLanguage(player.getUniqueId());
                    if (lang == null) {
                        String locale = player.getLocale();
                        lang = locale.startsWith("ja") ? "ja" : "en";
                    }
                    hoverText = lang.equals("ja") ? "クリックで同盟ステータスを表示" : "Click to view alliance status";
                }
                teamNameComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
                message.addExtra(teamNameComponent);
                
                // ステータス表示
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeLeft = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, player);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    String statusText = org.bukkit.ChatColor.RED + " (" + messageManager.getMessage(player, Message.STATUS_TERMINATING_IN, timeLeft, terminatingTeam) + ")";
                    message.addExtra(new TextComponent(statusText));
                } else {
                    String statusText = org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(player, Message.STATUS_ACTIVE) + ")";
                    message.addExtra(new TextComponent(statusText));
                }
                
                player.spigot().sendMessage(message);
            } else {
                messageManager.sendMessage(player, Message.TEAM_STATUS_ALLIANCE, messageManager.getMessage(player, Message.NONE));
            }
            
            // メンバー
            StringBuilder memberList = new StringBuilder();
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                String status = (member != null && member.isOnline()) ? org.bukkit.ChatColor.GREEN + "●" : org.bukkit.ChatColor.GRAY + "●";
                String name = Bukkit.getOfflinePlayer(memberUUID).getName();
                
                if (memberList.length() > 0) {
                    memberList.append(org.bukkit.ChatColor.GRAY).append(", ");
                }
                memberList.append(status).append(org.bukkit.ChatColor.WHITE).append(" ").append(name);
            }
            
            // Sends current count, configured maximum and the built list as the three arguments of
            // one message.
            messageManager.sendMessage(player, Message.TEAM_STATUS_MEMBERS,
                team.getMemberCount(), configManager.getTeamMaxMembers(), memberList.toString());
        } else {
            // コンソールの場合、言語別メッセージを使用
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_HEADER, team.getColor() + team.getName()));
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_LEADER, Bukkit.getOfflinePlayer(team.getLeader()).getName()));
            
            if (!team.getMessage().isEmpty()) {
                sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_MESSAGE, team.getMessage()));
            }
            
            String pvpStatus = team.isPvpEnabled() ? messageManager.getMessage(language, Message.ON) : messageManager.getMessage(language, Message.OFF);
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_PVP, pvpStatus));
            
            Alliance alliance = teamManager.getAlliance(team.getName());
            if (alliance != null) {
                // 同盟相手のチーム名を取得
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                org.bukkit.ChatColor otherColor = otherTeam != null ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;
                
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeLeft = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, language);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, 
                        otherColor + otherTeamName + org.bukkit.ChatColor.RED + " (" + messageManager.getMessage(language, Message.STATUS_TERMINATING_IN, timeLeft, terminatingTeam) + ")"));
                } else {
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, 
                        otherColor + otherTeamName + org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(language, Message.STATUS_ACTIVE) + ")"));
                }
            } else {
                sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_ALLIANCE, messageManager.getMessage(language, Message.NONE)));
            }
            
            StringBuilder memberList = new StringBuilder();
            for (java.util.UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                String status = (member != null && member.isOnline()) ? org.bukkit.ChatColor.GREEN + "●" : org.bukkit.ChatColor.GRAY + "●";
                String name = Bukkit.getOfflinePlayer(memberUUID).getName();
                
                if (memberList.length() > 0) {
                    memberList.append(org.bukkit.ChatColor.GRAY).append(", ");
                }
                memberList.append(status).append(org.bukkit.ChatColor.WHITE).append(" ").append(name);
            }
            
            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_STATUS_MEMBERS,
                team.getMemberCount(), configManager.getTeamMaxMembers(), memberList.toString()));
        }
        
        return true;
    }

    /**
     * Lists every team with colored name, leader name and member count out of the configured
     * maximum.
     */
    private boolean teamList(CommandSender sender, String[] args) {
        // Get language for console senders
        String language = sender instanceof Player ? null : 
                messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                
        // With no teams, only the localized NONE text is sent, with no header.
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
                // Leader names come from the offline player record, so leaders who are offline are
                // still named.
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

    /**
     * Sets or clears the team message; takes add or delete as args[1] and is leader-only.
     */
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
        if (action.equals("delete")) {
            // A null and an empty message are both treated as nothing to delete.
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
            // add needs at least one word of text after it.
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
        // Text starts at args[2]. For example, /team message add Meet at spawn stores "Meet at
        // spawn".
        for (int i = 2; i < args.length; i++) {
            messageBuilder.append(args[i]).append(" ");
        }
        String finalMessage = messageBuilder.toString().trim();

        team.setMessage(finalMessage);
        teamManager.markDirty();
        messageManager.sendMessage(player, Message.TEAM_MESSAGE_SET);
        return true;
    }

    /**
     * Switches the player's team channel; reached from both /team chat and /teammsg, and any extra
     * arguments are ignored.
     */
    private boolean teamChat(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        // Toggle team chat channel
        boolean inChannel = inTeamChannel.getOrDefault(player.getUniqueId(), false);
        inTeamChannel.put(player.getUniqueId(), !inChannel);
        
        // Disable ally chat if enabling team chat
        if (!inChannel) {
            // Turning team chat on switches ally chat off, keeping the two exclusive; turning team
            // chat off leaves ally chat as it was.
            inAllyChannel.put(player.getUniqueId(), false);
            messageManager.sendMessage(player, Message.TEAM_CHAT_ENABLED);
        } else {
            messageManager.sendMessage(player, Message.TEAM_CHAT_DISABLED);
        }
        return true;
    }

    /**
     * Public and static so code outside this class can ask which channel a player's chat should go
     * to without an instance.
     */
    public static boolean isInTeamChannel(UUID uuid) {
        return inTeamChannel.getOrDefault(uuid, false);
    }

    /**
     * Switches the allied chat channel. The team and alliance checks come before the switch, so a
     * player without an alliance cannot turn it off here; disableAllyChannel clears it directly.
     */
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
        inAllyChannel.put(player.getUniqueId(), !inChannel);
        
        // Disable team chat if enabling ally chat
        if (!inChannel) {
            // Turning ally chat on switches team chat off, the mirror of teamChat.
            inTeamChannel.put(player.getUniqueId(), false);
            messageManager.sendMessage(player, Message.ALLY_CHAT_ENABLED);
        } else {
            messageManager.sendMessage(player, Message.ALLY_CHAT_DISABLED);
        }
        return true;
    }

    /**
     * Reads the flag without changing it; a missing entry reads as false.
     */
    public static boolean isInAllyChannel(UUID uuid) {
        return inAllyChannel.getOrDefault(uuid, false);
    }

    /**
     * Writing false has the same effect as an absent entry for isInAllyChannel.
     */
    public static void disableAllyChannel(UUID uuid) {
        inAllyChannel.put(uuid, false);
    }

    /**
     * Clears the team channel flag for one player; isInTeamChannel then returns false.
     */
    public static void disableTeamChannel(UUID uuid) {
        inTeamChannel.put(uuid, false);
    }

    /**
     * Only clears this class's flag; it does not call TeamListener.disableLightMode itself.
     */
    public static void disableLightMode(UUID uuid) {
        lightMode.put(uuid, false);
    }

    /**
     * Leader-only change of the team color to a named ChatColor. It is saved, then every member's
     * display is rebuilt.
     */
    private boolean teamColor(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_COLOR);
            // The list of eight names is fixed English text and only part of what valueOf below
            // accepts.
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
            // Any ChatColor colour name is accepted, in any case, including names not in the
            // list above, such as "dark_red". Unknown names and formats such as "bold" throw
            // IllegalArgumentException and get the usage reply.
            org.bukkit.ChatColor color = org.bukkit.ChatColor.valueOf(args[1].toUpperCase());
            // Formatting codes such as BOLD pass valueOf but fail isColor. Throwing the same
            // exception type sends them to the usage reply in the catch block.
            if (!color.isColor()) throw new IllegalArgumentException(args[1]);
            team.setColor(color);
            teamManager.markDirty();
            teamListener.updateAllTeamMemberDisplays(team);
            // color.toString() is the legacy color code, so the first argument shows in the new
            // color, and the lowercased name is the second argument.
            messageManager.sendMessage(player, Message.TEAM_COLOR_CHANGED, color.toString(), args[1].toLowerCase());
        } catch (IllegalArgumentException e) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_COLOR);
        }
        return true;
    }

    /**
     * Leader-only rename to args[1]; only the first word is used, so names never contain spaces.
     */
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

        String newName = args[1]; // Use first argument only
        String oldName = team.getName();
        
        // Check length limit
        int maxNameLength = configManager.getTeamMaxNameLength();
        // Same length rule as teamAdd: zero or less turns it off.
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

        // The Team object is reused after renameTeam, so its member list and color are still valid
        // for the updates below.
        if (teamManager.renameTeam(oldName, newName)) {
            // Update all team member displays
            teamListener.updateAllTeamMemberDisplays(team);
            
            // Broadcast to all team members
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    messageManager.sendMessage(member, Message.TEAM_NAME_CHANGED, team.getColor() + newName);
                }
            }
        } else {
            // Failure text here is fixed English, not localized.
            player.sendMessage(org.bukkit.ChatColor.RED + "Failed to change team name.");
        }
        return true;
    }

    /**
     * Sets the team's PvP flag to on or off and tells every online member. Unlike allyPvp, it does
     * not check whether the flag already has that value.
     */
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

        // Matching is case-insensitive; anything but on or off gets the usage reply and changes
        // nothing.
        String setting = args[1].toLowerCase();
        if (setting.equals("on")) {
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


    /**
     * Turns the player's team light feature on or off. Only team membership is checked before the
     * switch.
     */
    private boolean teamLight(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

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

    /**
     * Public static read of the light flag; absent means off.
     */
    public static boolean isLightMode(UUID uuid) {
        return lightMode.getOrDefault(uuid, false);
    }

    /**
     * Admin actions on the team named in args[1], with the layout {"admin", team, action, ...}.
     * The console must add --confirm and acts at once. Players use the two-step confirmation for
     * remove, delete, ally add and ally remove, and every other action runs immediately.
     */
    private boolean teamAdmin(CommandSender sender, String[] args) {
        // Either op status or the srnksmp.team.admin permission is enough; console senders skip
        // this test.
        if (sender instanceof Player player &&
                (!player.isOp() && !player.hasPermission("srnksmp.team.admin"))) {
            messageManager.sendMessage(player, Message.ADMIN_NO_PERMISSION);
            return true;
        }

        String language = sender instanceof Player ? null : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());

        // Needs at least a team and an action; the usage text is fixed English.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> <remove|delete|leader|message|color|invite|name> [args...]");
            return true;
        }

        Team team = teamManager.getTeam(args[1]);
        if (team == null) {
            if (sender instanceof Player) {
                messageManager.sendMessage((Player) sender, Message.ADMIN_TEAM_NOT_FOUND);
            } else {
                sender.sendMessage(messageManager.getMessage(language, Message.ADMIN_TEAM_NOT_FOUND));
            }
            return true;
        }

        String action = args[2].toLowerCase();
        // Any sender that is not a Player counts as console, including other non-player senders.
        boolean isConsole = !(sender instanceof Player);
        boolean hasConfirmFlag = false;

        if (isConsole) {
            // --confirm may appear anywhere and in any case. For example, "/srnksmp admin Red
            // delete --confirm" passes.
            for (String arg : args) {
                if (arg.equalsIgnoreCase("--confirm")) {
                    hasConfirmFlag = true;
                    break;
                }
            }
            if (!hasConfirmFlag) {
                sender.sendMessage(ChatColor.RED + "Console requires --confirm flag for safety.");
                sender.sendMessage(ChatColor.GRAY + "Usage: /srnksmp admin <team> <action> [args...] --confirm");
                sender.sendMessage(ChatColor.YELLOW + "Example: /srnksmp admin " + args[1] + " " + action + " --confirm");
                return true;
            }
        }

        // Null for the console; every branch tests isConsole before using it.
        Player senderPlayer = isConsole ? null : (Player) sender;

        switch (action) {
            case "remove" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> remove <player> [--confirm]");
                    return true;
                }
                // The player to remove must be online; membership of this team is not checked
                // here.
                Player target = Bukkit.getPlayer(args[3]);
                if (target == null) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_PLAYER_NOT_FOUND));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_PLAYER_NOT_FOUND);
                    }
                    return true;
                }
                // The leader cannot be removed; the reply asks for a transfer or deletion instead.
                if (team.isLeader(target.getUniqueId())) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE);
                    }
                    return true;
                }
                // The console removes at once; if removePlayerFromTeam returns false, nothing is
                // sent.
                if (isConsole) {
                    if (teamManager.removePlayerFromTeam(target.getUniqueId())) {
                        sender.sendMessage(messageManager.getMessage(language, Message.ADMIN_PLAYER_REMOVED, target.getName(), team.getName()));
                        messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                        teamListener.updatePlayerDisplayName(target);
                    }
                } else {
                    PendingAction pending = pendingActions.get(senderPlayer.getUniqueId());
                    // The repeat must match both the team name and the player name exactly as
                    // typed the first time.
                    if (pending != null && !pending.isExpired() && pending.type.equals("admin_remove") &&
                        args[1].equals(pending.teamName) && args[3].equals(pending.targetName)) {
                        pendingActions.remove(senderPlayer.getUniqueId());
                        if (teamManager.removePlayerFromTeam(target.getUniqueId())) {
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_PLAYER_REMOVED, target.getName(), team.getName());
                            messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                            teamListener.updatePlayerDisplayName(target);
                        }
                    } else {
                        // Stores args[3] as target and args[1] as team, in the constructor's
                        // target-then-team order.
                        pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_remove", args[3], args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_REMOVE, target.getName());
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                    }
                }
            }
            case "delete" -> {
                // The name is captured before deletion for the messages sent afterwards.
                String teamName = team.getName();
                if (isConsole) {
                    if (teamManager.deleteTeam(teamName)) {
                        sender.sendMessage(messageManager.getMessage(language, Message.ADMIN_TEAM_DELETED, teamName));
                        // Members are told after deleteTeam, using the same Team object's list,
                        // with the same message a leader's delete sends.
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null) {
                                messageManager.sendMessage(member, Message.TEAM_DELETED_BY_LEADER, team.getColor() + teamName);
                                teamListener.updatePlayerDisplayName(member);
                            }
                        }
                    }
                } else {
                    PendingAction deletePending = pendingActions.get(senderPlayer.getUniqueId());
                    if (deletePending != null && !deletePending.isExpired() && deletePending.type.equals("admin_delete") &&
                        args[1].equals(deletePending.teamName)) {
                        pendingActions.remove(senderPlayer.getUniqueId());
                        if (teamManager.deleteTeam(teamName)) {
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_TEAM_DELETED, teamName);
                            for (UUID memberUUID : team.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null) {
                                    messageManager.sendMessage(member, Message.TEAM_DELETED_BY_LEADER, team.getColor() + teamName);
                                    teamListener.updatePlayerDisplayName(member);
                                }
                            }
                        }
                    } else {
                        // admin_delete stores no target; the repeat check compares only the team
                        // name.
                        pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_delete", null, args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_DELETE, team.getColor() + teamName);
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                    }
                }
            }
            // Leadership change by an admin runs at once, with no confirmation even for players.
            // The new leader must be online and already a member.
            case "leader" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> leader <player> [--confirm]");
                    return true;
                }
                Player newLeader = Bukkit.getPlayer(args[3]);
                // A player who is offline and a non-member get the same not-member reply, naming
                // args[3] as typed.
                if (newLeader != null && team.isMember(newLeader.getUniqueId())) {
                    team.setLeader(newLeader.getUniqueId());
                    teamManager.markDirty();
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_LEADERSHIP_TRANSFERRED, newLeader.getName()));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_LEADERSHIP_TRANSFERRED, newLeader.getName());
                    }
                } else {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NOT_MEMBER, args[3]));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_NOT_MEMBER, args[3]);
                    }
                    return true;
                }
            }
            case "message" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> message <add|delete> [text] [--confirm]");
                    return true;
                }
                // add sets text and delete clears it; any other word gets the usage reply.
                String messageAction = args[3].toLowerCase();
                if (messageAction.equals("add")) {
                    if (args.length < 5) {
                        sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> message add <text> [--confirm]");
                        return true;
                    }
                    StringBuilder msg = new StringBuilder();
                    for (int i = 4; i < args.length; i++) {
                        // The --confirm flag is left out of the stored text wherever it appears.
                        // For example, "message add Hello all --confirm" stores "Hello all".
                        if (!args[i].equalsIgnoreCase("--confirm")) msg.append(args[i]).append(" ");
                    }
                    team.setMessage(msg.toString().trim());
                    teamManager.markDirty();
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_MESSAGE_SET));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_MESSAGE_SET);
                    }
                } else if (messageAction.equals("delete")) {
                    if (team.getMessage() == null || team.getMessage().isEmpty()) {
                        if (isConsole) {
                            sender.sendMessage(messageManager.getMessage(language, Message.TEAM_MESSAGE_ALREADY_EMPTY));
                        } else {
                            messageManager.sendMessage(senderPlayer, Message.TEAM_MESSAGE_ALREADY_EMPTY);
                        }
                        return true;
                    }
                    team.setMessage("");
                    teamManager.markDirty();
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_MESSAGE_DELETED));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_MESSAGE_DELETED);
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> message <add|delete> [text] [--confirm]");
                }
            }
            // Same color rules as teamColor: any ChatColor color name is accepted, and format
            // names are refused.
            case "color" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> color <color> [--confirm]");
                    return true;
                }
                try {
                    // valueOf needs the exact constant name after upper-casing, so "dark_red"
                    // becomes DARK_RED. Formatting constants such as BOLD are enum values too but
                    // no colours. An unknown name or a format throws IllegalArgumentException, which
                    // shows the usage message and leaves the color unchanged.
                    org.bukkit.ChatColor color = org.bukkit.ChatColor.valueOf(args[3].toUpperCase());
                    if (!color.isColor()) throw new IllegalArgumentException(args[3]);
                    team.setColor(color);
                    teamManager.markDirty();
                    teamListener.updateAllTeamMemberDisplays(team);
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_COLOR_CHANGED, color.toString(), args[3].toLowerCase()));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_COLOR_CHANGED, color.toString(), args[3].toLowerCase());
                    }
                } catch (IllegalArgumentException e) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.USAGE_TEAM_COLOR));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.USAGE_TEAM_COLOR);
                    }
                }
            }
            // Invites a player to the team on the team's behalf, with the same checks and buttons
            // as teamInvite, but the inviter does not need to be a member.
            case "invite" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> invite <player> [--confirm]");
                    return true;
                }
                Player inviteTarget = Bukkit.getPlayer(args[3]);
                if (inviteTarget == null || !inviteTarget.isOnline()) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_PLAYER_NOT_FOUND));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_PLAYER_NOT_FOUND);
                    }
                    return true;
                }
                if (teamManager.hasTeam(inviteTarget.getUniqueId())) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_PLAYER_ALREADY_IN_TEAM));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_PLAYER_ALREADY_IN_TEAM);
                    }
                    return true;
                }
                if (team.isFull(configManager.getTeamMaxMembers())) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_FULL, configManager.getTeamMaxMembers()));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_FULL, configManager.getTeamMaxMembers());
                    }
                    return true;
                }
                if (teamManager.hasInvite(inviteTarget.getUniqueId(), team.getName())) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_ALREADY_INVITED));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_ALREADY_INVITED);
                    }
                    return true;
                }

                // The console has no UUID, so the invite is recorded with a null inviter.
                UUID inviterUUID = isConsole ? null : senderPlayer.getUniqueId();
                teamManager.addInvite(inviteTarget.getUniqueId(), team.getName(), inviterUUID);

                TextComponent message = new TextComponent(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_RECEIVED, team.getColor() + team.getName()));
                inviteTarget.spigot().sendMessage(message);
                messageManager.sendMessage(inviteTarget, Message.TEAM_INVITATION_VALIDITY, configManager.getTeamInviteExpireSeconds());

                TextComponent acceptButton = new TextComponent("[Accept]");
                acceptButton.setColor(ChatColor.GREEN);
                acceptButton.setBold(true);
                acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team accept " + team.getName()));
                acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_CLICK_ACCEPT)).create()));

                TextComponent separator = new TextComponent("  ");

                TextComponent declineButton = new TextComponent("[Decline]");
                declineButton.setColor(ChatColor.RED);
                declineButton.setBold(true);
                declineButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team decline " + team.getName()));
                declineButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_CLICK_DENY)).create()));

                TextComponent buttons = new TextComponent("");
                buttons.addExtra(acceptButton);
                buttons.addExtra(separator);
                buttons.addExtra(declineButton);

                inviteTarget.spigot().sendMessage(buttons);

                if (isConsole) {
                    sender.sendMessage(messageManager.getMessage(language, Message.TEAM_INVITATION_SENT, inviteTarget.getName()));
                } else {
                    messageManager.sendMessage(senderPlayer, Message.TEAM_INVITATION_SENT, inviteTarget.getName());
                }
            }
            // Admin PvP switch for a team. The admin gets a confirmation naming the team, and
            // online members get a notice.
            case "pvp" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> pvp <on|off> [--confirm]");
                    return true;
                }
                String setting = args[3].toLowerCase();
                if (setting.equals("on")) {
                    team.setPvpEnabled(true);
                    teamManager.markDirty();
                    // This uses the sendMessage overload that takes any CommandSender, so one call
                    // serves console and player alike.
                    messageManager.sendMessage(sender, Message.ADMIN_TEAM_PVP_ENABLED, team.getColor() + team.getName());
                    for (UUID memberUUID : team.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ADMIN_TEAM_PVP_ENABLED_NOTIFY);
                        }
                    }
                } else if (setting.equals("off")) {
                    team.setPvpEnabled(false);
                    teamManager.markDirty();
                    messageManager.sendMessage(sender, Message.ADMIN_TEAM_PVP_DISABLED, team.getColor() + team.getName());
                    for (UUID memberUUID : team.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ADMIN_TEAM_PVP_DISABLED_NOTIFY);
                        }
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + "Invalid option. Use " + ChatColor.GRAY + "on" + ChatColor.RED + " or " + ChatColor.GRAY + "off" + ChatColor.RED + ".");
                }
            }
            // Checks pvp first, then add; any other word except remove is refused before the
            // alliance lookup.
            case "ally" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> ally <remove|pvp|add> [--confirm]");
                    return true;
                }

                String allyAction = args[3].toLowerCase();

                if (allyAction.equals("pvp")) {
                    if (args.length < 5) {
                        sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> ally pvp <on|off> [--confirm]");
                        return true;
                    }

                    Alliance alliance = teamManager.getAlliance(team.getName());
                    if (alliance == null) {
                        sender.sendMessage(ChatColor.RED + "That team is not in an alliance.");
                        return true;
                    }

                    String allyPvpSetting = args[4].toLowerCase();
                    if (allyPvpSetting.equals("on")) {
                        // Sets only this team's side of the alliance PvP setting; the partner's
                        // side is not changed.
                        alliance.setPvpEnabled(team.getName(), true);
                        teamManager.markDirty();
                        String otherTeamName = alliance.getOtherTeam(team.getName());
                        Team otherTeam = teamManager.getTeam(otherTeamName);
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_PVP_ENABLED, team.getColor() + team.getName());
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_PVP_ENABLED_NOTIFY,
                                    otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                            }
                        }
                    } else if (allyPvpSetting.equals("off")) {
                        alliance.setPvpEnabled(team.getName(), false);
                        teamManager.markDirty();
                        String otherTeamName = alliance.getOtherTeam(team.getName());
                        Team otherTeam = teamManager.getTeam(otherTeamName);
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_PVP_DISABLED, team.getColor() + team.getName());
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_PVP_DISABLED_NOTIFY,
                                    otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                            }
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + "Invalid option. Use " + ChatColor.GRAY + "on" + ChatColor.RED + " or " + ChatColor.GRAY + "off" + ChatColor.RED + ".");
                    }
                    return true;
                }

                if (allyAction.equals("add")) {
                    if (args.length < 5) {
                        sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> ally add <team> [--confirm]");
                        return true;
                    }

                    String targetTeamName = args[4];
                    Team targetTeam = teamManager.getTeam(targetTeamName);

                    if (targetTeam == null) {
                        sender.sendMessage(ChatColor.RED + "Team " + ChatColor.WHITE + targetTeamName + ChatColor.RED + " does not exist.");
                        return true;
                    }

                    // Exact name comparison stops a team from allying with itself.
                    if (team.getName().equals(targetTeam.getName())) {
                        sender.sendMessage(ChatColor.RED + "A team cannot ally with itself.");
                        return true;
                    }

                    // Both teams must be free: a team already in an alliance is refused, named
                    // together with its current partner.
                    Alliance existingAlliance = teamManager.getAlliance(team.getName());
                    if (existingAlliance != null) {
                        String otherTeamName = existingAlliance.getOtherTeam(team.getName());
                        Team otherTeam = teamManager.getTeam(otherTeamName);
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_ALREADY_ALLIED, team.getColor() + team.getName(),
                            otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                        return true;
                    }

                    Alliance targetExistingAlliance = teamManager.getAlliance(targetTeam.getName());
                    if (targetExistingAlliance != null) {
                        String targetOtherTeamName = targetExistingAlliance.getOtherTeam(targetTeam.getName());
                        Team targetOtherTeam = teamManager.getTeam(targetOtherTeamName);
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_ALREADY_ALLIED, targetTeam.getColor() + targetTeam.getName(),
                            targetOtherTeam != null ? targetOtherTeam.getColor() + targetOtherTeamName : targetOtherTeamName);
                        return true;
                    }

                    if (isConsole) {
                        // createAlliance returns null on success or an error text, which is shown
                        // as it is in red.
                        String error = teamManager.createAlliance(team.getName(), targetTeam.getName());
                        if (error != null) {
                            sender.sendMessage(ChatColor.RED + error);
                            return true;
                        }
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_CREATED, team.getColor() + team.getName(), targetTeam.getColor() + targetTeam.getName());
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_CREATED_NOTIFY, targetTeam.getColor() + targetTeam.getName());
                            }
                        }
                        for (UUID memberUUID : targetTeam.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_CREATED_NOTIFY, team.getColor() + team.getName());
                            }
                        }
                    } else {
                        PendingAction allyAddPending = pendingActions.get(senderPlayer.getUniqueId());
                        // The repeat must match the source team (args[1]) and the target team
                        // (args[4]) as typed the first time.
                        if (allyAddPending != null && !allyAddPending.isExpired() && allyAddPending.type.equals("admin_ally_add") &&
                            args[1].equals(allyAddPending.teamName) && args[4].equals(allyAddPending.targetName)) {
                            pendingActions.remove(senderPlayer.getUniqueId());
                            String error = teamManager.createAlliance(team.getName(), targetTeam.getName());
                            if (error != null) {
                                senderPlayer.sendMessage(ChatColor.RED + error);
                                return true;
                            }
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_CREATED, team.getName(), targetTeam.getName());
                            for (UUID memberUUID : team.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_CREATED_NOTIFY, targetTeam.getName());
                                }
                            }
                            for (UUID memberUUID : targetTeam.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_CREATED_NOTIFY, team.getName());
                                }
                            }
                        } else {
                            pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_ally_add", args[4], args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_ADD_CONFIRM, team.getColor() + team.getName(), targetTeam.getColor() + targetTeamName);
                            messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                        }
                    }
                    return true;
                }

                // Anything except remove, after pvp and add were handled above, gets the list of
                // known actions.
                if (!allyAction.equals("remove")) {
                    sender.sendMessage(ChatColor.RED + "Unknown ally action. Use: " + ChatColor.GRAY + "add, remove, pvp");
                    return true;
                }

                Alliance alliance = teamManager.getAlliance(team.getName());
                if (alliance == null) {
                    sender.sendMessage(ChatColor.RED + "That team is not in an alliance.");
                    return true;
                }

                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);

                // Console behavior depends on status: an alliance already counting down is ended
                // at once, and an active one starts the countdown. So a second console remove on
                // the same alliance ends it immediately.
                if (isConsole) {
                    if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                        // forceRemoveAlliance also returns null on success or an error text.
                        String error = teamManager.forceRemoveAlliance(team.getName());
                        if (error != null) {
                            sender.sendMessage(ChatColor.RED + error);
                            return true;
                        }
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_FORCE_TERMINATED, team.getColor() + team.getName(),
                            otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_FORCE_TERMINATED_NOTIFY,
                                    otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                            }
                        }
                        if (otherTeam != null) {
                            for (UUID memberUUID : otherTeam.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_FORCE_TERMINATED_NOTIFY, team.getColor() + team.getName());
                                }
                            }
                        }
                    } else {
                        // startAllianceTermination starts the cooldown; the message shows the
                        // configured number of hours.
                        String error = teamManager.startAllianceTermination(team.getName());
                        if (error != null) {
                            sender.sendMessage(ChatColor.RED + error);
                            return true;
                        }
                        messageManager.sendMessage(sender, Message.ADMIN_ALLY_TERMINATION_STARTED,
                            team.getColor() + team.getName(),
                            otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName,
                            configManager.getAllianceTerminationCooldownHours());
                        for (UUID memberUUID : team.getMembers()) {
                            Player member = Bukkit.getPlayer(memberUUID);
                            if (member != null && member.isOnline()) {
                                messageManager.sendMessage(member, Message.ADMIN_ALLY_TERMINATION_NOTIFY,
                                    otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName,
                                    configManager.getAllianceTerminationCooldownHours());
                            }
                        }
                        if (otherTeam != null) {
                            for (UUID memberUUID : otherTeam.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_TERMINATION_NOTIFY,
                                        team.getColor() + team.getName(),
                                        configManager.getAllianceTerminationCooldownHours());
                                }
                            }
                        }
                    }
                } else {
                    PendingAction allyPending = pendingActions.get(senderPlayer.getUniqueId());
                    // On the player's repeat, the alliance status is read again, so the branch
                    // taken depends on the status at confirmation time, not at the first step.
                    if (allyPending != null && !allyPending.isExpired() && allyPending.type.equals("admin_ally_remove") &&
                        args[1].equals(allyPending.teamName)) {
                        pendingActions.remove(senderPlayer.getUniqueId());
                        if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                            String error = teamManager.forceRemoveAlliance(team.getName());
                            if (error != null) {
                                senderPlayer.sendMessage(ChatColor.RED + error);
                                return true;
                            }
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_FORCE_TERMINATED, team.getName(), otherTeamName);
                            for (UUID memberUUID : team.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_FORCE_TERMINATED_NOTIFY, otherTeamName);
                                }
                            }
                            if (otherTeam != null) {
                                for (UUID memberUUID : otherTeam.getMembers()) {
                                    Player member = Bukkit.getPlayer(memberUUID);
                                    if (member != null && member.isOnline()) {
                                        messageManager.sendMessage(member, Message.ADMIN_ALLY_FORCE_TERMINATED_NOTIFY, team.getName());
                                    }
                                }
                            }
                        } else {
                            String error = teamManager.startAllianceTermination(team.getName());
                            if (error != null) {
                                senderPlayer.sendMessage(ChatColor.RED + error);
                                return true;
                            }
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_TERMINATION_STARTED,
                                team.getColor() + team.getName(),
                                otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName,
                                configManager.getAllianceTerminationCooldownHours());
                            String coloredOtherName = otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName;
                            for (UUID memberUUID : team.getMembers()) {
                                Player member = Bukkit.getPlayer(memberUUID);
                                if (member != null && member.isOnline()) {
                                    messageManager.sendMessage(member, Message.ADMIN_ALLY_TERMINATION_NOTIFY,
                                        coloredOtherName,
                                        configManager.getAllianceTerminationCooldownHours());
                                }
                            }
                            if (otherTeam != null) {
                                String coloredTeamName = team.getColor() + team.getName();
                                for (UUID memberUUID : otherTeam.getMembers()) {
                                    Player member = Bukkit.getPlayer(memberUUID);
                                    if (member != null && member.isOnline()) {
                                        messageManager.sendMessage(member, Message.ADMIN_ALLY_TERMINATION_NOTIFY,
                                            coloredTeamName,
                                            configManager.getAllianceTerminationCooldownHours());
                                    }
                                }
                            }
                        }
                    } else {
                        // The pending entry is stored before the prompt, which differs by status:
                        // a countdown alliance gets a force-removal warning with the time left,
                        // and an active one gets the cooldown length.
                        pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_ally_remove", null, args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                        if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                            String timeLeft = alliance.getFormattedTimeUntilTermination(configManager.getAllianceTerminationCooldownHours());
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_REMOVE_PENDING, timeLeft);
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_REMOVE_FORCE_ASK, team.getColor() + team.getName(),
                                otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_REMOVE_FORCE_WARNING, timeLeft);
                        } else {
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_REMOVE_ASK, team.getColor() + team.getName(),
                                otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName);
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_REMOVE_COOLDOWN, configManager.getAllianceTerminationCooldownHours());
                        }
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                    }
                }
            }
            case "name" -> {
                // A missing name, or --confirm in the name position, gets the usage reply, so
                // "--confirm" can never become a team name.
                if (args.length < 4 || args[3].equalsIgnoreCase("--confirm")) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> name <newname> [--confirm]");
                    return true;
                }
                String newTeamName = args[3];
                String oldTeamName = team.getName();

                // Same length and duplicate rules as teamName, but leader status is not required.
                int maxNameLength = configManager.getTeamMaxNameLength();
                if (maxNameLength > 0 && newTeamName.length() > maxNameLength) {
                    messageManager.sendMessage(sender, Message.TEAM_NAME_TOO_LONG, maxNameLength);
                    return true;
                }

                if (newTeamName.equals(oldTeamName)) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NAME_EXISTS));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_NAME_EXISTS);
                    }
                    return true;
                }

                if (teamManager.teamExists(newTeamName)) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NAME_EXISTS));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_NAME_EXISTS);
                    }
                    return true;
                }

                // The Team object is reused after renameTeam for the display refresh and member
                // notices.
                if (teamManager.renameTeam(oldTeamName, newTeamName)) {
                    teamListener.updateAllTeamMemberDisplays(team);
                    for (UUID memberUUID : team.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.TEAM_NAME_CHANGED, team.getColor() + newTeamName);
                        }
                    }
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_NAME_CHANGED, team.getColor() + newTeamName));
                    } else {
                        // Only send if not already a member (already notified above)
                        if (!team.isMember(senderPlayer.getUniqueId())) {
                            messageManager.sendMessage(senderPlayer, Message.TEAM_NAME_CHANGED, team.getColor() + newTeamName);
                        }
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + "Failed to change team name.");
                }
            }
            // Unknown actions list the accepted words; the reply is fixed English.
            default -> sender.sendMessage(ChatColor.RED + "Unknown action. Use: " + ChatColor.GRAY + "remove, delete, leader, message, color, invite, pvp, ally, name");
        }
        return true;
    }

    /**
     * Switches reply-toggle mode. The flag is flipped first, and when turning it on finds no
     * usable target, it is set back to off.
     */
    private boolean handleRToggleCommand(Player player) {
        boolean currentMode = rtoggleMode.getOrDefault(player.getUniqueId(), false);
        rtoggleMode.put(player.getUniqueId(), !currentMode);

        if (!currentMode) {
            // Reads the player who last messaged this player, the same partner /r would use.
            UUID lastMessagedUUID = lastMessaged.get(player.getUniqueId());
            if (lastMessagedUUID == null) {
                messageManager.sendMessage(player, Message.RTOGGLE_NO_TARGET);
                // Writing false here undoes the flip above, so the mode never stays on without a
                // target.
                rtoggleMode.put(player.getUniqueId(), false);
                return true;
            }

            Player target = Bukkit.getPlayer(lastMessagedUUID);
            if (target == null || !target.isOnline()) {
                messageManager.sendMessage(player, Message.RTOGGLE_TARGET_OFFLINE);
                rtoggleMode.put(player.getUniqueId(), false);
                return true;
            }

            // The target's name is only shown; other code reads the partner from lastMessaged when
            // it needs one.
            messageManager.sendMessage(player, Message.RTOGGLE_ENABLED, target.getName());
        } else {
            messageManager.sendMessage(player, Message.RTOGGLE_DISABLED);
        }

        return true;
    }

    /**
     * Public static read; absent means off.
     */
    public static boolean isRToggleMode(UUID uuid) {
        return rtoggleMode.getOrDefault(uuid, false);
    }

    /**
     * Lets outside code switch the mode off, for example when the partner is gone.
     */
    public static void disableRToggle(UUID uuid) {
        rtoggleMode.put(uuid, false);
    }

    /**
     * Returns the player who last messaged uuid, or null if none was recorded.
     */
    public static UUID getLastMessaged(UUID uuid) {
        return lastMessaged.get(uuid);
    }

    /**
     * Sweeps the shared map and removes every expired entry, telling its owner if that player is
     * online. removeIf on the ConcurrentHashMap entry set removes entries in place during the
     * pass. This is one more way, besides confirmation and confirmAction, that entries leave the
     * map.
     */
    public static void checkExpiredActions(MessageManager messageManager) {
        pendingActions.entrySet().removeIf(entry -> {
            UUID playerUUID = entry.getKey();
            PendingAction action = entry.getValue();
            if (action.isExpired()) {
                Player player = Bukkit.getPlayer(playerUUID);
                if (player != null && player.isOnline()) {
                    messageManager.sendMessage(player, Message.TEAM_CONFIRMATION_EXPIRED);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * args[0] is always "ally" here, from /team ally or from onCommand's rewrite, so the
     * subcommand is args[1]. status accepts the console; everything else needs a Player.
     */
    private boolean handleAllyCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) {
                showAllyHelp(p);
            } else {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_ALLIANCE_COMMANDS));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_ALLY_STATUS));
            }
            return true;
        }

        // Lowercased for matching only; team names in later arguments keep their case.
        String subCommand = args[1].toLowerCase();

        if (subCommand.equals("status")) {
            return allyStatus(sender, args);
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getMessage(messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage()), Message.USAGE_PLAYERS_ONLY));
            return true;
        }

        Player player = (Player) sender;

        switch (subCommand) {
            case "add":
                return allyAdd(player, args);
            case "accept":
                return allyAccept(player, args);
            case "deny":
                return allyDeny(player, args);
            case "cancel":
                return allyCancel(player, args);
            case "remove":
                return allyRemove(player, args);
            case "pvp":
                return allyPvp(player, args);
            case "chat":
                return allyChat(player, args);
            case "confirm":
                // Reaches the same confirmAction as /team confirm, so it can also carry out
                // non-alliance actions.
                return confirmAction(player);
            default:
                showAllyHelp(player);
                return true;
        }
    }

    private void showAllyHelp(Player player) {
        messageManager.sendMessage(player, Message.HELP_ALLIANCE_COMMANDS);
        messageManager.sendMessage(player, Message.HELP_ALLY_STATUS);
        messageManager.sendMessage(player, Message.HELP_ALLY_ADD);
        messageManager.sendMessage(player, Message.HELP_ALLY_ACCEPT);
        messageManager.sendMessage(player, Message.HELP_ALLY_DENY);
        messageManager.sendMessage(player, Message.HELP_ALLY_REMOVE);
        messageManager.sendMessage(player, Message.HELP_ALLY_PVP);
    }

    /**
     * Leader-only, two-step alliance request to the team named in args[2]. The first step only
     * checks that the team exists, and the second sends the request through TeamManager.
     */
    private boolean allyAdd(Player player, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(player, Message.USAGE_ALLY_ADD);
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

        String targetTeamName = args[2];

        PendingAction pending = pendingActions.get(player.getUniqueId());
        // The repeat must name the same team string; confirmAction passes the stored name, so
        // confirming always matches.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_add") && targetTeamName.equals(pending.targetName)) {
            pendingActions.remove(player.getUniqueId());
            // The player is passed along with the team names and UUID; sendAllianceRequest decides
            // whether the request is allowed, and nothing is said here when it returns false.
            boolean success = teamManager.sendAllianceRequest(team.getName(), targetTeamName, player.getUniqueId(), player);
            if (success) {
                Team targetTeam = teamManager.getTeam(targetTeamName);
                // The target team is looked up again, since it may have gone between the two
                // steps; the name is then shown without color.
                String coloredTargetName = (targetTeam != null) ? targetTeam.getColor() + targetTeamName : targetTeamName;
                messageManager.sendMessage(player, Message.ALLY_REQUEST_SENT, coloredTargetName);

                if (targetTeam != null) {
                    for (UUID memberUUID : targetTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_REQUEST_RECEIVED, team.getColor() + team.getName());

                            // Only the target team's online leader gets the buttons, since
                            // alliance replies are leader-only; other members just get the notice.
                            if (targetTeam.isLeader(memberUUID)) {
                                net.md_5.bungee.api.chat.TextComponent acceptButton = new net.md_5.bungee.api.chat.TextComponent("[Accept]");
                                acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                                acceptButton.setBold(true);
                                // Clicking sends /team ally accept, which reaches allyAccept and
                                // starts its own two-step confirmation, so the leader still has to
                                // confirm after clicking.
                                acceptButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/team ally accept " + team.getName()));
                                acceptButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.ComponentBuilder(messageManager.getMessage(member, Message.ALLY_CLICK_ACCEPT)).create()));
                                net.md_5.bungee.api.chat.TextComponent separator = new net.md_5.bungee.api.chat.TextComponent("  ");
                                net.md_5.bungee.api.chat.TextComponent denyButton = new net.md_5.bungee.api.chat.TextComponent("[Deny]");
                                denyButton.setColor(net.md_5.bungee.api.ChatColor.RED);
                                denyButton.setBold(true);
                                denyButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/team ally deny " + team.getName()));
                                denyButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.ComponentBuilder(messageManager.getMessage(member, Message.ALLY_CLICK_DENY)).create()));

                                // The separator and Deny button are added as extras of the Accept
                                // component, so all three arrive as one line. Deny sets its own
                                // color and bold.
                                acceptButton.addExtra(separator);
                                acceptButton.addExtra(denyButton);

                                member.spigot().sendMessage(acceptButton);
                            }
                        }
                    }
                }
            }
        } else {
            // The first step checks only that the team exists; everything else is left to
            // sendAllianceRequest at the second step.
            Team targetTeam = teamManager.getTeam(targetTeamName);
            if (targetTeam == null) {
                messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
                return true;
            }

            pendingActions.put(player.getUniqueId(), new PendingAction("ally_add", targetTeamName, configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_HEADER);
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE1);
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE2);
            // Shows how long the request will stay open, in hours from config, not the
            // confirmation window.
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE3, configManager.getAllianceRequestExpireHours());
            messageManager.sendMessage(player, Message.ALLY_ADD_CONFIRMATION_QUESTION, targetTeam.getColor() + targetTeam.getName());
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

    /**
     * Leader-only, two-step acceptance of an alliance request from the team in args[2].
     */
    private boolean allyAccept(Player player, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(player, Message.USAGE_ALLY_ACCEPT);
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

        String requestingTeamName = args[2];

        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_accept") && requestingTeamName.equals(pending.targetName)) {
            pendingActions.remove(player.getUniqueId());
            // acceptAllianceRequest decides whether a matching request exists; on false nothing
            // more is sent from here.
            boolean success = teamManager.acceptAllianceRequest(team.getName(), requestingTeamName, player);
            if (success) {
                Team requestingTeam = teamManager.getTeam(requestingTeamName);
                // Notices go out only if the requesting team still exists; its members and this
                // team's members get different texts.
                if (requestingTeam != null) {
                    for (UUID memberUUID : requestingTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_YOU_ACCEPTED, team.getColor() + team.getName());
                        }
                    }
                    for (UUID memberUUID : team.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_ACCEPTED, requestingTeam.getColor() + requestingTeamName);
                        }
                    }
                }
            }
        } else {
            Team requestingTeam = teamManager.getTeam(requestingTeamName);
            if (requestingTeam == null) {
                messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
                return true;
            }

            pendingActions.put(player.getUniqueId(), new PendingAction("ally_accept", requestingTeamName, configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_ACCEPT_WARNING_HEADER);
            messageManager.sendMessage(player, Message.ALLY_ACCEPT_WARNING_LINE1, configManager.getAllianceTerminationCooldownHours());
            messageManager.sendMessage(player, Message.ALLY_ACCEPT_WARNING_LINE2);
            messageManager.sendMessage(player, Message.ALLY_ACCEPT_WARNING_LINE3, configManager.getAllianceTerminationCooldownHours());
            messageManager.sendMessage(player, Message.ALLY_ACCEPT_CONFIRMATION_QUESTION, requestingTeam.getColor() + requestingTeam.getName());
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

    /**
     * Leader-only, two-step refusal of the request from the team in args[2]; works like
     * allyAccept.
     */
    private boolean allyDeny(Player player, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(player, Message.USAGE_ALLY_DENY);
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

        String requestingTeamName = args[2];

        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_deny") && requestingTeamName.equals(pending.targetName)) {
            pendingActions.remove(player.getUniqueId());
            boolean success = teamManager.denyAllianceRequest(team.getName(), requestingTeamName, player);
            if (success) {
                // The denier sees the requesting name as typed, without color.
                messageManager.sendMessage(player, Message.ALLY_DENIED, requestingTeamName);

                Team requestingTeam = teamManager.getTeam(requestingTeamName);
                if (requestingTeam != null) {
                    for (UUID memberUUID : requestingTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_YOU_DENIED, team.getColor() + team.getName());
                        }
                    }
                }
            }
        } else {
            Team requestingTeam = teamManager.getTeam(requestingTeamName);
            if (requestingTeam == null) {
                messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
                return true;
            }

            pendingActions.put(player.getUniqueId(), new PendingAction("ally_deny", requestingTeamName, configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_DENY_WARNING_HEADER);
            messageManager.sendMessage(player, Message.ALLY_DENY_WARNING_LINE1);
            messageManager.sendMessage(player, Message.ALLY_DENY_WARNING_LINE2);
            messageManager.sendMessage(player, Message.ALLY_DENY_WARNING_LINE3);
            messageManager.sendMessage(player, Message.ALLY_DENY_CONFIRMATION_QUESTION, requestingTeam.getColor() + requestingTeam.getName());
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

    /**
     * Takes no argument: the target comes from the team's current outgoing request, looked up
     * again on every call.
     */
    private boolean allyCancel(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        // With no outgoing request, there is nothing to confirm and no entry is stored.
        AllianceRequest outgoingRequest = teamManager.getOutgoingRequest(team.getName());
        if (outgoingRequest == null) {
            messageManager.sendMessage(player, Message.ALLY_CANCEL_NO_REQUEST);
            return true;
        }

        String targetTeamName = outgoingRequest.getToTeam();

        PendingAction pending = pendingActions.get(player.getUniqueId());
        // Type-only match; the second step cancels whatever outgoing request the team has at that
        // moment.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_cancel")) {
            pendingActions.remove(player.getUniqueId());
            // cancelAllianceRequest returns null on success or an error text shown in red.
            String error = teamManager.cancelAllianceRequest(team.getName());

            Team targetTeam = teamManager.getTeam(targetTeamName);

            if (error != null) {
                player.sendMessage(ChatColor.RED + error);
            } else {
                messageManager.sendMessage(player, Message.ALLY_CANCELED, (targetTeam != null) ? targetTeam.getColor() + targetTeam.getName() : targetTeamName);

                if (targetTeam != null) {
                    for (UUID memberUUID : targetTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_YOU_CANCELED, team.getColor() + team.getName());
                        }
                    }
                }
            }
        } else {
            // The first step requires the target team to exist; the second step does not check it
            // again.
            Team targetTeam = teamManager.getTeam(targetTeamName);
            if (targetTeam == null) {
                messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
                return true;
            }

            pendingActions.put(player.getUniqueId(), new PendingAction("ally_cancel", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_CANCEL_WARNING_HEADER);
            messageManager.sendMessage(player, Message.ALLY_CANCEL_WARNING_LINE1);
            messageManager.sendMessage(player, Message.ALLY_CANCEL_CONFIRMATION_QUESTION, targetTeam.getColor() + targetTeam.getName());
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

    /**
     * Leader-only, two-step start of the alliance termination countdown. Unlike the admin path, it
     * never ends an alliance at once.
     */
    private boolean allyRemove(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM);
            return true;
        }

        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER);
            return true;
        }

        Alliance alliance = teamManager.getAlliance(team.getName());
        if (alliance == null) {
            messageManager.sendMessage(player, Message.ALLY_NOT_IN_ALLIANCE);
            return true;
        }

        String otherTeamName = alliance.getOtherTeam(team.getName());

        PendingAction pending = pendingActions.get(player.getUniqueId());
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_remove")) {
            pendingActions.remove(player.getUniqueId());
            // startAllianceTermination returns null on success or an error text, such as when a
            // countdown may already be running.
            String error = teamManager.startAllianceTermination(team.getName());
            if (error != null) {
                player.sendMessage(ChatColor.RED + error);
            } else {
                messageManager.sendMessage(player, Message.ALLY_REMOVAL_STARTED, configManager.getAllianceTerminationCooldownHours());

                Team otherTeam = teamManager.getTeam(otherTeamName);
                if (otherTeam != null) {
                    for (UUID memberUUID : otherTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_REMOVAL_STARTED_OTHER_TEAM, team.getColor() + team.getName(), configManager.getAllianceTerminationCooldownHours());
                        }
                    }
                }

                // The sender's own online teammates are told, except the sender, who got
                // ALLY_REMOVAL_STARTED above; the partner's name is sent without color.
                for (UUID memberUUID : team.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null && member.isOnline() && !member.equals(player)) {
                        messageManager.sendMessage(member, Message.ALLY_REMOVAL_STARTED_TEAM_MEMBERS, otherTeamName, configManager.getAllianceTerminationCooldownHours());
                    }
                }
            }
        } else {
            pendingActions.put(player.getUniqueId(), new PendingAction("ally_remove", configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_REMOVAL_INITIATED);
            messageManager.sendMessage(player, Message.ALLY_REMOVAL_CONFIRMATION, otherTeamName);
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

    /**
     * Show alliance status.
     * /ally status [team]
     */
    private boolean allyStatus(CommandSender sender, String[] args) {
        // isOwnTeam becomes false whenever a team name is given, even the viewer's own, which
        // hides the request section below.
        boolean isOwnTeam = true;
        String defaultLang = (sender instanceof Player)
            ? null
            : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());

        Team team;
        // The team name is args[2] because args[0] is "ally" and args[1] is "status".
        if (args.length >= 3) {
            // Show status of specified team's alliance
            String targetTeamName = args[2];
            team = teamManager.getTeam(targetTeamName);

            if (team == null) {
                if (sender instanceof Player) {
                    messageManager.sendMessage((Player) sender, Message.TEAM_NOT_FOUND, new Object[0]);
                } else {
                    sender.sendMessage(messageManager.getMessage(defaultLang, Message.TEAM_NOT_FOUND));
                }
                return true;
            }
            isOwnTeam = false;
        } else {
            // No team specified: show player's own team's alliance (must be in team)
            if (!(sender instanceof Player)) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Console must specify a team name: /ally status <team>");
                return true;
            }
            Player player = (Player) sender;
            team = teamManager.getPlayerTeam(player.getUniqueId());

            if (team == null) {
                messageManager.sendMessage(player, Message.ALLY_STATUS_NOT_IN_TEAM_VIEW_OTHERS, new Object[0]);
                return true;
            }
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;

            // Send header
            messageManager.sendMessage(player, Message.ALLY_STATUS_HEADER, new Object[0]);

            // Show current alliance
            Alliance alliance = teamManager.getAlliance(team.getName());
            if (alliance != null) {
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                org.bukkit.ChatColor otherColor = (otherTeam != null) ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;

                // Get PvP status
                boolean myPvpEnabled = alliance.isPvpEnabled(team.getName());
                boolean theirPvpEnabled = alliance.isPvpEnabled(otherTeamName);
                String myPvpStatus = myPvpEnabled ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);
                String theirPvpStatus = theirPvpEnabled ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);

                // Check if alliance is pending termination
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeRemaining = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, player);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    messageManager.sendMessage(player, Message.ALLY_STATUS_CURRENT,
                        new Object[]{otherColor + otherTeamName + org.bukkit.ChatColor.WHITE + " (" +
                        messageManager.getMessage(player, Message.STATUS_TERMINATING_IN,
                            org.bukkit.ChatColor.RED + timeRemaining + org.bukkit.ChatColor.WHITE, terminatingTeam) + ")"});
                } else {
                    messageManager.sendMessage(player, Message.ALLY_STATUS_CURRENT,
                        new Object[]{otherColor + otherTeamName + org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(player, Message.STATUS_ACTIVE) + ")"});
                }
                messageManager.sendMessage(player, Message.ALLY_STATUS_PVP, new Object[]{myPvpStatus, theirPvpStatus});
            } else {
                messageManager.sendMessage(player, Message.ALLY_STATUS_NO_ALLIANCE, new Object[0]);
            }

            // Check if player is leader for interactive elements
            boolean isLeader = team.isLeader(player.getUniqueId());

            // Only show requests when viewing own team, not other teams
            if (isOwnTeam) {
                // Show outgoing request in single line with cancel button
                AllianceRequest outgoing = teamManager.getOutgoingRequest(team.getName());
                if (outgoing != null) {
                    Team targetTeam = teamManager.getTeam(outgoing.getToTeam());
                    org.bukkit.ChatColor targetColor = (targetTeam != null) ? targetTeam.getColor() : org.bukkit.ChatColor.WHITE;

                    // Format time
                    String timeStr = outgoing.getFormattedTimeRemaining(messageManager, player);

                    // Main request info
                    TextComponent requestLine = new TextComponent(messageManager.getMessage(player, Message.STATUS_OUTGOING_REQUEST,
                        targetColor + outgoing.getToTeam(),
                        timeStr));

                    // Cancel button (only for leaders)
                    if (isLeader) {
                        TextComponent cancelButton = new TextComponent(messageManager.getMessage(player, Message.ALLY_BUTTON_CANCEL));
                        cancelButton.setColor(ChatColor.RED);
                        cancelButton.setBold(true);
                        // The cancel button sends /team ally cancel, which still asks for
                        // confirmation.
                        cancelButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally cancel"));
                        cancelButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(messageManager.getMessage(player, Message.ALLY_CLICK_CANCEL)).create()));

                        requestLine.addExtra(new TextComponent(" "));
                        requestLine.addExtra(cancelButton);
                    }

                    player.spigot().sendMessage(requestLine);
                }

                // Show incoming pending requests, one line each
                java.util.List<AllianceRequest> pending = teamManager.getPendingRequestsFor(team.getName());
                if (!pending.isEmpty()) {
                    messageManager.sendMessage(player, Message.ALLY_STATUS_PENDING_HEADER, new Object[0]);
                    for (AllianceRequest req : pending) {
                        Team fromTeam = teamManager.getTeam(req.getFromTeam());
                        org.bukkit.ChatColor fromColor = (fromTeam != null) ? fromTeam.getColor() : org.bukkit.ChatColor.WHITE;

                        String timeStr = req.getFormattedTimeRemaining(messageManager, player);

                        // Create message line
                        TextComponent message = new TextComponent("  " + fromColor + req.getFromTeam() + org.bukkit.ChatColor.GRAY +
                                " " + messageManager.getMessage(player, Message.STATUS_EXPIRES_IN, timeStr) + " ");
                        message.setColor(ChatColor.GRAY);

                        // Only show buttons for leaders
                        if (isLeader) {
                            // Accept button
                            TextComponent accept = new TextComponent(messageManager.getMessage(player, Message.ALLY_BUTTON_ACCEPT));
                            accept.setColor(ChatColor.GREEN);
                            accept.setBold(true);
                            accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally accept " + req.getFromTeam()));
                            accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new ComponentBuilder(messageManager.getMessage(player, Message.ALLY_CLICK_ACCEPT)).create()));

                            TextComponent separator = new TextComponent(" ");

                            // Deny button
                            TextComponent deny = new TextComponent(messageManager.getMessage(player, Message.ALLY_BUTTON_DENY));
                            deny.setColor(ChatColor.RED);
                            deny.setBold(true);
                            deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally deny " + req.getFromTeam()));
                            deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new ComponentBuilder(messageManager.getMessage(player, Message.ALLY_CLICK_DENY)).create()));

                            message.addExtra(accept);
                            message.addExtra(separator);
                            message.addExtra(deny);
                        }

                        player.spigot().sendMessage(message);
                    }
                }
            }
        } else {
            // Plain text for console
            sender.sendMessage(messageManager.getMessage(defaultLang, Message.ALLY_STATUS_HEADER));

            // Show current alliance
            Alliance alliance = teamManager.getAlliance(team.getName());
            if (alliance != null) {
                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);
                org.bukkit.ChatColor otherColor = (otherTeam != null) ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;

                // Get PvP status (plain text in default language)
                boolean myPvpEnabled = alliance.isPvpEnabled(team.getName());
                boolean theirPvpEnabled = alliance.isPvpEnabled(otherTeamName);
                String myPvpStatus = myPvpEnabled ? messageManager.getMessage(defaultLang, Message.ON) : messageManager.getMessage(defaultLang, Message.OFF);
                String theirPvpStatus = theirPvpEnabled ? messageManager.getMessage(defaultLang, Message.ON) : messageManager.getMessage(defaultLang, Message.OFF);

                // Check if alliance is pending termination
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeRemaining = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, defaultLang);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    sender.sendMessage(messageManager.getMessage(defaultLang, Message.ALLY_STATUS_CURRENT,
                        otherColor + otherTeamName + org.bukkit.ChatColor.WHITE + " (" +
                        messageManager.getMessage(defaultLang, Message.STATUS_TERMINATING_IN,
                            org.bukkit.ChatColor.RED + timeRemaining + org.bukkit.ChatColor.WHITE, terminatingTeam) + ")"));
                } else {
                    sender.sendMessage(messageManager.getMessage(defaultLang, Message.ALLY_STATUS_CURRENT,
                        otherColor + otherTeamName + org.bukkit.ChatColor.GREEN + " (" + messageManager.getMessage(defaultLang, Message.STATUS_ACTIVE) + ")"));
                }
                sender.sendMessage(messageManager.getMessage(defaultLang, Message.ALLY_STATUS_PVP, myPvpStatus, theirPvpStatus));
            } else {
                sender.sendMessage(messageManager.getMessage(defaultLang, Message.ALLY_STATUS_NO_ALLIANCE));
            }

            // Plain text can't have interactive buttons, skip outgoing/pending requests for console
        }

        return true;
    }

    /**
     * Toggle PVP between allied teams.
     * /ally pvp <on/off>
     */
    private boolean allyPvp(Player player, String[] args) {
        if (args.length < 3) {
            messageManager.sendMessage(player, Message.USAGE_ALLY_PVP, new Object[0]);
            return true;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());

        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM, new Object[0]);
            return true;
        }

        // Check if player is leader
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER, new Object[0]);
            return true;
        }

        Alliance alliance = teamManager.getAlliance(team.getName());
        if (alliance == null) {
            messageManager.sendMessage(player, Message.ALLY_NOT_IN_ALLIANCE, new Object[0]);
            return true;
        }

        // Only on and off are accepted, in any case; any other word gets the invalid-option reply.
        String toggle = args[2].toLowerCase();

        if (toggle.equals("on")) {
            if (alliance.isPvpEnabled(team.getName())) {
                messageManager.sendMessage(player, Message.ALLY_PVP_ALREADY_ENABLED, new Object[0]);
                return true;
            }

            alliance.setPvpEnabled(team.getName(), true);
            teamManager.markDirty();

            // Notify all team members
            String otherTeamName = alliance.getOtherTeam(team.getName());
            Team otherTeam = teamManager.getTeam(otherTeamName);
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    messageManager.sendMessage(member, Message.ALLY_PVP_ENABLED,
                        new Object[]{otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName});
                }
            }

        } else if (toggle.equals("off")) {
            if (!alliance.isPvpEnabled(team.getName())) {
                messageManager.sendMessage(player, Message.ALLY_PVP_ALREADY_DISABLED, new Object[0]);
                return true;
            }

            alliance.setPvpEnabled(team.getName(), false);
            teamManager.markDirty();

            // Notify all team members
            String otherTeamName = alliance.getOtherTeam(team.getName());
            Team otherTeam = teamManager.getTeam(otherTeamName);
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    messageManager.sendMessage(member, Message.ALLY_PVP_DISABLED,
                        new Object[]{otherTeam != null ? otherTeam.getColor() + otherTeamName : otherTeamName});
                }
            }

        } else {
            messageManager.sendMessage(player, Message.ALLY_PVP_INVALID_OPTION, new Object[0]);
        }

        return true;
    }

    // ===== Teleport Request Handler Methods =====

    /**
     * Handle /tpa command - Request to teleport to another player
     */
    private boolean handleTpaCommand(Player player, String[] args) {
        if (args.length < 1) {
            messageManager.sendMessage(player, Message.USAGE_TPA, new Object[0]);
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND, new Object[0]);
            return true;
        }

        if (target.equals(player)) {
            messageManager.sendMessage(player, Message.TP_CANNOT_TP_SELF, new Object[0]);
            return true;
        }

        return teleportManager.sendRequest(player, target, TeleportManager.TeleportType.TPA);
    }

    /**
     * Handle /tpahere command - Request player to teleport to you
     */
    private boolean handleTpahereCommand(Player player, String[] args) {
        if (args.length < 1) {
            messageManager.sendMessage(player, Message.USAGE_TPAHERE, new Object[0]);
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND, new Object[0]);
            return true;
        }

        if (target.equals(player)) {
            messageManager.sendMessage(player, Message.TP_CANNOT_TP_SELF, new Object[0]);
            return true;
        }

        return teleportManager.sendRequest(player, target, TeleportManager.TeleportType.TPAHERE);
    }

    /**
     * Handle /tpaccept command - Accept a teleport request
     */
    private boolean handleTpacceptCommand(Player player, String[] args) {
        // Takes no arguments; TeleportManager picks which request to accept.
        return teleportManager.acceptRequest(player);
    }

    /**
     * Handle /tpdeny command - Deny a teleport request
     */
    private boolean handleTpdenyCommand(Player player, String[] args) {
        // As with accept, the arguments are ignored.
        return teleportManager.denyRequest(player);
    }

    /**
     * Team tpahere - Bulk teleport request to all team members (leader only)
     */
    private boolean teamTpahere(Player player, String[] args) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());

        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NOT_IN_TEAM, new Object[0]);
            return true;
        }

        // Check if player is leader
        if (!team.isLeader(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ONLY_LEADER, new Object[0]);
            return true;
        }

        // Get eligible team members (online, no pending or in-progress teleport request)
        List<Player> eligibleMembers = new ArrayList<>();
        for (UUID memberUUID : team.getMembers()) {
            if (memberUUID.equals(player.getUniqueId())) {
                continue; // Skip self
            }

            Player member = Bukkit.getPlayer(memberUUID);
            if (member != null && member.isOnline()) {
                // Check if member has pending request
                if (!teleportManager.hasPendingRequest(memberUUID) && !teleportManager.isProcessing(memberUUID)) {
                    eligibleMembers.add(member);
                }
            }
        }

        if (eligibleMembers.isEmpty()) {
            messageManager.sendMessage(player, Message.TEAM_NO_ELIGIBLE_MEMBERS, new Object[0]);
            return true;
        }

        // Send requests to all eligible members
        int successCount = teleportManager.sendTeamTpahereRequest(player, eligibleMembers);

        if (successCount > 0) {
            messageManager.sendMessage(player, Message.TP_TEAM_REQUEST_SENT, new Object[]{successCount});
        }

        return true;
    }

    /**
     * Toggle the automatic spectator mode globally
     */
    private boolean handleAutospecCommand(CommandSender sender, String[] args) {
        if (args.length != 1) {
            messageManager.sendMessage(sender, Message.USAGE_AUTOSPEC);
            return true;
        }

        String option = args[0].toLowerCase();

        if (option.equals("on")) {
            if (plugin.isSpecModeEnabled()) {
                // The already-on reply puts in the localized word for enabled, in the player's
                // language or the server default for the console.
                String enabledText = (sender instanceof Player)
                    ? messageManager.getMessage((Player) sender, Message.ENABLED)
                    : messageManager.getMessage(messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage()), Message.ENABLED);
                messageManager.sendMessage(sender, Message.SPECMODE_ALREADY_ENABLED, enabledText);
                return true;
            }

            plugin.setSpecModeEnabled(true);
            messageManager.sendMessage(sender, Message.SPECMODE_ENABLED);
            messageManager.sendMessage(sender, Message.SPECMODE_ENABLED_INFO);

            // Notify other OPs
            String executorName = sender.getName();
            // Other ops are found by comparing names with the sender's name, so the sender is not
            // told twice.
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.isOp() && !onlinePlayer.getName().equals(executorName)) {
                    messageManager.sendMessage(onlinePlayer, Message.SPECMODE_NOTIFICATION_ENABLED, new Object[]{executorName});
                }
            }

            return true;

        } else if (option.equals("off")) {
            if (!plugin.isSpecModeEnabled()) {
                String disabledText = (sender instanceof Player)
                    ? messageManager.getMessage((Player) sender, Message.DISABLED)
                    : messageManager.getMessage(messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage()), Message.DISABLED);
                messageManager.sendMessage(sender, Message.SPECMODE_ALREADY_DISABLED, disabledText);
                return true;
            }

            plugin.setSpecModeEnabled(false);
            messageManager.sendMessage(sender, Message.SPECMODE_DISABLED);
            messageManager.sendMessage(sender, Message.SPECMODE_DISABLED_INFO);

            // Change all non-OP players in spectator to survival
            EntitySchedulerAdapter entityScheduler = EntitySchedulerAdapter.create();
            int changedCount = 0;
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Only spectators who are not ops are switched back; ops stay in spectator.
                if (onlinePlayer.getGameMode() == GameMode.SPECTATOR && !onlinePlayer.isOp()) {
                    entityScheduler.runOnEntity(plugin, onlinePlayer, () -> {
                        onlinePlayer.setGameMode(GameMode.SURVIVAL);
                        messageManager.sendMessage(onlinePlayer, Message.SPECMODE_CHANGED_TO_SURVIVAL, new Object[0]);
                    });
                    // Counted when the change is scheduled, so the reported number is how many
                    // changes were queued, not how many have run.
                    changedCount++;
                }
            }

            if (changedCount > 0) {
                messageManager.sendMessage(sender, Message.SPECMODE_CHANGED_COUNT, changedCount);
            }

            // Notify other OPs
            String executorName = sender.getName();
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (onlinePlayer.isOp() && !onlinePlayer.getName().equals(executorName)) {
                    messageManager.sendMessage(onlinePlayer, Message.SPECMODE_NOTIFICATION_DISABLED, new Object[]{executorName});
                }
            }

            return true;

        } else {
            messageManager.sendMessage(sender, Message.USAGE_AUTOSPEC);
            return true;
        }
    }

    /**
     * Handle /tpaset command (requires the srnksmp.tpaset permission)
     */
    private boolean handleTpasetCommand(CommandSender sender, String[] args) {
        // Check permission
        if (!sender.hasPermission("srnksmp.tpaset")) {
            messageManager.sendMessage(sender, Message.ADMIN_NO_PERMISSION);
            return true;
        }

        if (args.length < 1) {
            messageManager.sendMessage(sender, Message.USAGE_TPASET, configManager.getCostItemName());
            return true;
        }

        // Material.matchMaterial accepts names in any case and with an optional minecraft: prefix,
        // for example diamond or minecraft:diamond, and returns null for unknown names.
        Material material = Material.matchMaterial(args[0]);
        if (material == null) {
            messageManager.sendMessage(sender, Message.TPASET_INVALID_ITEM, args[0]);
            return true;
        }

        configManager.setCostItem(material);
        // The reply reads the name back from ConfigManager after storing, so it shows the stored
        // value.
        messageManager.sendMessage(sender, Message.TPASET_SUCCESS, configManager.getCostItemName());
        return true;
    }

    /**
     * args is {"lang", code}. The console changes the server default language in config.yml, while
     * a player changes only their own stored preference.
     */
    private boolean handleLang(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            // コンソールからの処理
            if (args.length != 2) {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_USAGE));
                return true;
            }
            
            // Language codes are lowercased before validation and storage.
            String language = args[1].toLowerCase();
            
            // The console has no client locale, so auto is refused for it.
            if (language.equals("auto")) {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_CONSOLE_NO_AUTO));
                return true;
            }
            
            if (messageManager.isValidLanguage(language)) {
                // config.ymlを更新
                plugin.getConfig().set("system.default-language", language);
                plugin.saveConfig();
                
                // ConfigManagerのdefaultLanguageを再読み込み
                configManager.reload();
                
                // MessageManagerをリロードして新しい言語を適用
                messageManager.reload();
                
                // The reply uses the freshly reloaded default, so it already appears in the new
                // language.
                String currentLang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(currentLang, Message.SRNKSMP_LANG_SET, language));
            } else {
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.SRNKSMP_LANG_INVALID, 
                    String.join(", ", messageManager.getAvailableLanguages())));
            }
            return true;
        }
        
        Player player = (Player) sender;
        
        // With no code, the stored preference is shown, or "auto" when none is stored.
        if (args.length == 1) {
            // 現在の言語設定を表示
            String currentLang = preferenceManager.getLanguage(player.getUniqueId());
            if (currentLang != null) {
                messageManager.sendMessage(player, Message.SRNKSMP_LANG_CURRENT, currentLang);
            } else {
                messageManager.sendMessage(player, Message.SRNKSMP_LANG_CURRENT, "auto");
            }
            return true;
        }
        
        if (args.length != 2) {
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_USAGE);
            return true;
        }
        
        String language = args[1].toLowerCase();
        
        if (language.equals("auto")) {
            // 自動設定に戻す
            preferenceManager.removeLanguage(player.getUniqueId());
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_AUTO);
            return true;
        }
        
        if (messageManager.isValidLanguage(language)) {
            preferenceManager.setLanguage(player.getUniqueId(), language);
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_SET, language);
        } else {
            messageManager.sendMessage(player, Message.SRNKSMP_LANG_INVALID, 
                String.join(", ", messageManager.getAvailableLanguages()));
        }
        return true;
    }
    
    /**
     * Checks in order: help, lang, status, autospec (srnksmp.autospec), then the srnksmp.admin
     * check guarding admin, backup and reload. Because that check comes before the usage line, a
     * non-admin typing an unknown word gets the permission message.
     */
    private boolean handleSrnkSMPCommand(CommandSender sender, String[] args) {
        // 引数なしの場合はヘルプを表示
        if (args.length == 0) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                showSrnkSMPHelp(player);
            } else {
                // コンソールからの場合
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_HEADER));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_LANG));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_STATUS));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_RELOAD));
                // Console help includes the autospec and admin lines without a permission check.
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_AUTOSPEC));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_SMP_ADMIN));
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("lang")) {
            return handleLang(sender, args);
        }
        
        if (args[0].equalsIgnoreCase("status")) {
            return handleStatus(sender, args);
        }
        
        // autospecコマンドはadmin権限がなくてもsrnksmp.autospec権限があれば実行可能
        if (args[0].equalsIgnoreCase("autospec")) {
            if (!sender.hasPermission("srnksmp.autospec")) {
                messageManager.sendMessage(sender, Message.SPECMODE_NO_PERMISSION);
                return true;
            }
            // 残りの引数でhandleAutospecCommandを呼び出す
            String[] newArgs = new String[args.length - 1];
            System.arraycopy(args, 1, newArgs, 0, args.length - 1);
            return handleAutospecCommand(sender, newArgs);
        }
        
        // lang and status are handled above this check, so they need no admin permission.
        if (!sender.hasPermission("srnksmp.admin")) {
            messageManager.sendMessage(sender, Message.ADMIN_NO_PERMISSION);
            return true;
        }
        
        if (args[0].equalsIgnoreCase("admin")) {
            return teamAdmin(sender, args);
        }
        
        if (args[0].equalsIgnoreCase("backup")) {
            return handleBackup(sender, args);
        }
        if (args[0].equalsIgnoreCase("reload")) {
            // Reloads config.yml from disk into the plugin's config, then reloads both managers in
            // the same order handleLang uses.
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            
            if (!configFile.exists()) {
                // config.ymlが存在しない場合は生成
                configManager.ensureConfigExists();
            }
            
            try {
                // YAMLファイルを読み込み
                plugin.getConfig().load(configFile);
            } catch (Exception e) {
                // On a load failure, only the log gets the error; the command returns without any
                // reply or manager reload.
                plugin.getLogger().severe("Failed to reload config.yml: " + e.getMessage());
                return true;
            }
            
            // ConfigManagerを再読み込み
            configManager.reload();
            
            // MessageManagerも再読み込み
            messageManager.reload();
            
            messageManager.sendMessage(sender, Message.SRNKSMP_RELOADED);
            return true;
        }
        
        messageManager.sendMessage(sender, Message.SRNKSMP_USAGE);
        return true;
    }
    
    private boolean handleBackup(CommandSender sender, String[] args) {
        // The stamp has second resolution in the pattern yyyyMMdd_HHmmss and is shared by every
        // file copied in this call.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        File dataFolder = plugin.getDataFolder();
        
        // バックアップ対象のファイル
        Map<String, String[]> backupTargets = new LinkedHashMap<>();
        // Keyed by the target word a user can type; the LinkedHashMap keeps copy order config,
        // teams, preferences.
        backupTargets.put("config", new String[]{"config.yml", "config_backup_" + timestamp + ".yml"});
        backupTargets.put("teams", new String[]{"teams.json", "teams_backup_" + timestamp + ".json"});
        backupTargets.put("preferences", new String[]{"player_preferences.json", "player_preferences_backup_" + timestamp + ".json"});
        
        try {
            int backedUpCount = 0;
            
            // 引数がある場合は特定のファイルのみバックアップ
            if (args.length > 1) {
                String target = args[1].toLowerCase();
                if (backupTargets.containsKey(target)) {
                    String[] fileNames = backupTargets.get(target);
                    File sourceFile = new File(dataFolder, fileNames[0]);
                    File backupFile = new File(dataFolder, fileNames[1]);
                    
                    if (sourceFile.exists()) {
                        // Files.copy with no options throws if the backup file already exists, for
                        // example two runs within the same second; the catch below reports that as
                        // a failure.
                        Files.copy(sourceFile.toPath(), backupFile.toPath());
                        sender.sendMessage(org.bukkit.ChatColor.GREEN + "Backed up " + fileNames[0] + " to " + fileNames[1]);
                        backedUpCount++;
                    } else {
                        sender.sendMessage(org.bukkit.ChatColor.YELLOW + "File not found: " + fileNames[0]);
                    }
                } else {
                    sender.sendMessage(org.bukkit.ChatColor.RED + "Unknown backup target: " + args[1]);
                    sender.sendMessage(org.bukkit.ChatColor.YELLOW + "Available targets: config, teams, preferences");
                    return true;
                }
            } else {
                // 全ファイルをバックアップ
                for (Map.Entry<String, String[]> entry : backupTargets.entrySet()) {
                    String[] fileNames = entry.getValue();
                    File sourceFile = new File(dataFolder, fileNames[0]);
                    File backupFile = new File(dataFolder, fileNames[1]);
                    
                    if (sourceFile.exists()) {
                        Files.copy(sourceFile.toPath(), backupFile.toPath());
                        backedUpCount++;
                    }
                }
                // The all-files path reports success with the stamp even if no source file
                // existed.
                messageManager.sendMessage(sender, Message.SRNKSMP_BACKUP_SUCCESS, timestamp);
            }
            
            // Only the single-target path reports that nothing was copied.
            if (backedUpCount == 0 && args.length > 1) {
                sender.sendMessage(org.bukkit.ChatColor.YELLOW + "No files were backed up.");
            }
        } catch (Exception e) {
            // Files copied before an exception stay on disk; the sender gets the generic failure
            // message.
            plugin.getLogger().severe("Failed to backup: " + e.getMessage());
            messageManager.sendMessage(sender, Message.SRNKSMP_BACKUP_FAILED);
        }
        
        return true;
    }
    
    /**
     * Looks up args[1] first as an online player by exact name, then by a case-insensitive scan of
     * offline players, and last as a team name. With no argument, a player sees their own status.
     */
    private boolean handleStatus(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // /srnksmp status のみの場合は自分のステータスを表示
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // Passing the sender as viewer keeps the language choice on the sender.
                return showPlayerStatus(sender, player, player);
            } else {
                messageManager.sendMessage(sender, Message.STATUS_USAGE);
                return true;
            }
        }
        
        String targetName = args[1];
        
        // まずオンラインプレイヤーを検索
        Player onlinePlayer = Bukkit.getPlayerExact(targetName);
        if (onlinePlayer != null) {
            return showPlayerStatus(sender, onlinePlayer, null);
        }
        
        // オフラインプレイヤーを検索
        OfflinePlayer targetPlayer = null;
        // Scans every offline player the server knows, taking the first whose name matches in any
        // case.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(targetName)) {
                targetPlayer = offline;
                break;
            }
        }
        
        // A found player who has never played is skipped, so the lookup moves on to teams.
        if (targetPlayer != null && (targetPlayer.hasPlayedBefore() || targetPlayer.isOnline())) {
            return showPlayerStatus(sender, targetPlayer, null);
        }
        
        // チーム名で検索
        Team team = teamManager.getTeam(targetName);
        if (team != null) {
            return showTeamStatus(sender, team);
        }
        
        messageManager.sendMessage(sender, Message.STATUS_PLAYER_NOT_FOUND, targetName);
        return true;
    }
    
    /**
     * Language comes from viewerPlayer or else the sender, using the stored preference or a client
     * locale starting with "ja", otherwise "en"; the console always uses "en". targetPlayer is
     * whose status is shown.
     */
    private boolean showPlayerStatus(CommandSender sender, OfflinePlayer targetPlayer, Player viewerPlayer) {
        // 言語を取得
        String lang;
        if (sender instanceof Player) {
            Player player = viewerPlayer != null ? viewerPlayer : (Player) sender;
            String preference = preferenceManager.getLanguage(player.getUniqueId());
            if (preference != null) {
                lang = preference;
            } else {
                String locale = player.getLocale();
                lang = locale.startsWith("ja") ? "ja" : "en";
            }
        } else {
            lang = "en"; // コンソールはデフォルト英語
        }
        
        String playerName = targetPlayer.getName();
        UUID playerUuid = targetPlayer.getUniqueId();
        boolean isOnline = targetPlayer.isOnline();
        
        // プレイヤーのチームを取得
        Team team = teamManager.getPlayerTeam(playerUuid);
        // Without a team, the name falls back to the localized no-team text and role stays null.
        String teamName = team != null ? team.getName() : messageManager.getMessage(lang, Message.STATUS_NO_TEAM);
        String role = null;
        if (team != null) {
            role = team.getLeader().equals(playerUuid) ? 
                messageManager.getMessage(lang, Message.STATUS_ROLE_LEADER) : 
                messageManager.getMessage(lang, Message.STATUS_ROLE_MEMBER);
        }
        
        // 最終オンライン時刻を取得（オフラインの場合）
        String lastSeen = null;
        // A lastPlayed of zero means no record, and the last-seen line is then left out.
        if (!isOnline && targetPlayer.getLastPlayed() > 0) {
            long lastPlayed = targetPlayer.getLastPlayed();
            // The elapsed milliseconds are turned into the largest whole unit by
            // formatTimeDifference.
            long timeDiff = System.currentTimeMillis() - lastPlayed;
            lastSeen = formatTimeDifference(timeDiff, lang);
        }
        
        // 出力
        messageManager.sendMessage(sender, Message.STATUS_HEADER, playerName);
        
        // オンライン/オフライン状態を表示
        if (isOnline) {
            messageManager.sendMessage(sender, Message.STATUS_ONLINE);
        } else {
            messageManager.sendMessage(sender, Message.STATUS_OFFLINE);
            if (lastSeen != null) {
                messageManager.sendMessage(sender, Message.STATUS_LAST_SEEN, lastSeen);
            }
        }
        
        if (team != null) {
            // プレイヤーの場合はチーム名をクリック可能にする
            if (sender instanceof Player) {
                String teamLabel = messageManager.getMessage(lang, Message.STATUS_TEAM, "");
                // Same placeholder stripping as teamStatus: the label has no name in it and the
                // clickable name is added after it.
                TextComponent message = new TextComponent(teamLabel.replace("{0}", ""));
                
                TextComponent teamNameComponent = new TextComponent(teamName);
                org.bukkit.ChatColor teamColor = team.getColor();
                net.md_5.bungee.api.ChatColor spigotColor = 
                    net.md_5.bungee.api.ChatColor.getByChar(teamColor.getChar());
                teamNameComponent.setColor(spigotColor);
                teamNameComponent.setUnderlined(true);
                // The click sends /srnksmp status with the team name. That goes through
                // handleStatus again, so a player with the same name would be shown instead.
                teamNameComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + teamName));
                teamNameComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(lang.equals("ja") ? "クリックでチーム情報を表示" : "Click to view team info").create()));
                
                message.addExtra(teamNameComponent);
                sender.spigot().sendMessage(message);
            } else {
                messageManager.sendMessage(sender, Message.STATUS_TEAM, teamName);
            }
            messageManager.sendMessage(sender, Message.STATUS_ROLE, role);
        } else {
            messageManager.sendMessage(sender, Message.STATUS_NO_TEAM_INFO);
        }
        
        return true;
    }
    
    /**
     * Summarizes a team with fixed Japanese or English labels chosen by the same language rule.
     * Players get clickable leader, member and ally names that each run /srnksmp status again.
     */
    private boolean showTeamStatus(CommandSender sender, Team team) {
        // 言語を取得
        String lang;
        if (sender instanceof Player) {
            Player player = (Player) sender;
            String preference = preferenceManager.getLanguage(player.getUniqueId());
            if (preference != null) {
                lang = preference;
            } else {
                String locale = player.getLocale();
                lang = locale.startsWith("ja") ? "ja" : "en";
            }
        } else {
            lang = "en";
        }
        
        String teamName = team.getName();
        UUID leaderUuid = team.getLeader();
        OfflinePlayer leader = Bukkit.getOfflinePlayer(leaderUuid);
        // A leader with no known name is shown as "Unknown", and the click would then search for
        // that word.
        String leaderName = leader.getName() != null ? leader.getName() : "Unknown";
        
        // チームメンバーを取得
        List<UUID> members = team.getMembers();
        int memberCount = members.size();
        
        // 同盟チームを取得
        List<String> allies = new ArrayList<>();
        Alliance teamAlliance = teamManager.getAlliance(teamName);
        if (teamAlliance != null) {
            // getAlliance gives at most one partner, so the allies list has zero or one entry.
            allies.add(teamAlliance.getOtherTeam(teamName));
        }
        
        // 出力
        String headerLabel = lang.equals("ja") ? "=== チーム情報: {0} ===" : "=== Team Info: {0} ===";
        sender.sendMessage(headerLabel.replace("{0}", teamName));
        
        // リーダー情報（プレイヤーの場合はクリック可能）
        if (sender instanceof Player) {
            String leaderLabel = lang.equals("ja") ? "リーダー: " : "Leader: ";
            TextComponent message = new TextComponent(leaderLabel);
            
            TextComponent leaderComponent = new TextComponent(leaderName);
            leaderComponent.setColor(net.md_5.bungee.api.ChatColor.GOLD);
            leaderComponent.setUnderlined(true);
            // Clicking the leader runs a player status lookup by name.
            leaderComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + leaderName));
            leaderComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(lang.equals("ja") ? "クリックでプレイヤー情報を表示" : "Click to view player info").create()));
            
            message.addExtra(leaderComponent);
            sender.spigot().sendMessage(message);
        } else {
            String leaderLabel = lang.equals("ja") ? "リーダー: {0}" : "Leader: {0}";
            sender.sendMessage(leaderLabel.replace("{0}", leaderName));
        }
        
        String memberCountLabel = lang.equals("ja") ? "メンバー数: {0}" : "Members: {0}";
        sender.sendMessage(memberCountLabel.replace("{0}", String.valueOf(memberCount)));
        
        // メンバーリスト
        String membersLabel = lang.equals("ja") ? "メンバー:" : "Members:";
        sender.sendMessage(membersLabel);
        for (UUID memberUuid : members) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(memberUuid);
            String memberName = member.getName() != null ? member.getName() : "Unknown";
            // Online state comes from the offline player record, so no separate online lookup is
            // needed.
            boolean isOnline = member.isOnline();
            
            // プレイヤーの場合はクリック可能にする
            if (sender instanceof Player) {
                TextComponent message = new TextComponent("  - ");
                
                TextComponent memberComponent = new TextComponent(memberName);
                if (isOnline) {
                    memberComponent.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                } else {
                    memberComponent.setColor(net.md_5.bungee.api.ChatColor.GRAY);
                }
                memberComponent.setUnderlined(true);
                memberComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + memberName));
                memberComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(lang.equals("ja") ? "クリックでプレイヤー情報を表示" : "Click to view player info").create()));
                
                message.addExtra(memberComponent);
                
                // オンライン/オフライン状態も表示
                String statusLabel = isOnline ? 
                    (lang.equals("ja") ? " [オンライン]" : " [Online]") : 
                    (lang.equals("ja") ? " [オフライン]" : " [Offline]");
                TextComponent statusComponent = new TextComponent(statusLabel);
                statusComponent.setColor(isOnline ? net.md_5.bungee.api.ChatColor.GREEN : net.md_5.bungee.api.ChatColor.GRAY);
                message.addExtra(statusComponent);
                
                sender.spigot().sendMessage(message);
            } else {
                String statusLabel = isOnline ? 
                    (lang.equals("ja") ? " [オンライン]" : " [Online]") : 
                    (lang.equals("ja") ? " [オフライン]" : " [Offline]");
                sender.sendMessage("  - " + memberName + statusLabel);
            }
        }
        
        // 同盟情報
        if (allies != null && !allies.isEmpty()) {
            String alliesLabel = lang.equals("ja") ? "同盟チーム:" : "Allied Teams:";
            sender.sendMessage(alliesLabel);
            for (String allyName : allies) {
                if (sender instanceof Player) {
                    TextComponent message = new TextComponent("  - ");
                    
                    TextComponent allyComponent = new TextComponent(allyName);
                    allyComponent.setColor(net.md_5.bungee.api.ChatColor.AQUA);
                    allyComponent.setUnderlined(true);
                    allyComponent.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/srnksmp status " + allyName));
                    allyComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(lang.equals("ja") ? "クリックでチーム情報を表示" : "Click to view team info").create()));
                    
                    message.addExtra(allyComponent);
                    sender.spigot().sendMessage(message);
                } else {
                    sender.sendMessage("  - " + allyName);
                }
            }
        }
        
        return true;
    }
    
    /**
     * Picks the largest whole unit with a value above zero, using truncating division. For
     * example, 90,000,000 ms gives 90,000 s, 1,500 min, 25 h and 1 day, so the days text with "1"
     * is used. 59,999 ms gives 59 seconds, since minutes is 0.
     */
    private String formatTimeDifference(long milliseconds, String lang) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return messageManager.getMessage(lang, Message.TIME_DAYS_AGO, String.valueOf(days));
        } else if (hours > 0) {
            return messageManager.getMessage(lang, Message.TIME_HOURS_AGO, String.valueOf(hours));
        } else if (minutes > 0) {
            return messageManager.getMessage(lang, Message.TIME_MINUTES_AGO, String.valueOf(minutes));
        } else {
            return messageManager.getMessage(lang, Message.TIME_SECONDS_AGO, String.valueOf(seconds));
        }
    }
}
