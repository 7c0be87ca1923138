package dev.lz1.srnkSMP;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Command implements CommandExecutor {
    private final TeamManager teamManager;

    private final TeamListener teamListener;

    private final SrnkSMP plugin;

    private final TeleportManager teleportManager;

    private final MessageManager messageManager;

    private final ConfigManager configManager;

    private final PlayerPreferenceManager preferenceManager;

    /**
     * These maps are static, so every Command instance shares them. Each is keyed by player UUID
     * and safe for concurrent access.
     */
    private static ConcurrentHashMap<UUID, Boolean> inTeamChannel = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<UUID, Boolean> inAllyChannel = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<UUID, Boolean> rtoggleMode = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<UUID, Boolean> lightMode = new ConcurrentHashMap<>();

    /**
     * A pending action stores an absolute deadline, worked out once when it is built.
     */
    private static class PendingAction {

        String type;

        String targetName;

        String teamName;

        long expiresAt;

        PendingAction(String type, String targetName, String teamName, long expireMs) {
            this.type = type;
            this.targetName = targetName;
            this.teamName = teamName;
            // For example, with expireMs = 30000 created at time T, the deadline is T + 30000 ms.
            this.expiresAt = System.currentTimeMillis() + expireMs;
        }

        PendingAction(String type, String targetName, long expireMs) {
            this(type, targetName, null, expireMs);
        }

        PendingAction(String type, long expireMs) {
            this(type, null, null, expireMs);
        }

        /**
         * This is a strict comparison: at exactly expiresAt the action still counts as live.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    private static ConcurrentHashMap<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();

    public Command(TeamManager teamManager, TeamListener teamListener, SrnkSMP plugin, TeleportManager teleportManager, MessageManager messageManager, ConfigManager configManager, PlayerPreferenceManager preferenceManager) {
        this.teamManager = teamManager;
        this.teamListener = teamListener;
        this.plugin = plugin;
        this.teleportManager = teleportManager;
        this.messageManager = messageManager;
        this.configManager = configManager;
        this.preferenceManager = preferenceManager;
    }

    @Override
    public boolean onCommand(
            CommandSender sender,
            org.bukkit.command.Command command, String label, String[] args) {

        if (command.getName().equalsIgnoreCase("team")) {
            return handleTeamCommand(sender, args);
        }
        if (command.getName().equalsIgnoreCase("ally")) {
            // Prepend "ally" so handleAllyCommand sees the same argument shape as "/team ally
            // ...", where args[0] is "ally" and the real arguments start at index 1. For example,
            // "/ally add Foo" becomes ["ally", "add", "Foo"]. Dropping this shifts every index the
            // handler reads.
            String[] newArgs = new String[args.length + 1];
            newArgs[0] = "ally";
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return handleAllyCommand(sender, newArgs);
        }
        if (command.getName().equalsIgnoreCase("tpaset")) {
            return handleTpasetCommand(sender, args);
        }

        if (command.getName().equalsIgnoreCase("srnksmp")) {
            return handleSrnkSMPCommand(sender, args);
        }

        // The commands above also run from the console; everything below needs a Player. Returning
        // true keeps Bukkit from printing the usage text as well.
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

        // Returning false makes Bukkit show the command's usage text.
        return false;
    }

    private boolean handleMsgCommand(Player sender, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(sender, Message.MSG_USAGE);
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(sender, Message.MSG_PLAYER_NOT_FOUND, args[0]);
            return true;
        }

        // Messaging yourself is refused before any text is built or sent.
        if (target.equals(sender)) {
            messageManager.sendMessage(sender, Message.MSG_CANNOT_MESSAGE_SELF);
            return true;
        }

        // The words after the target name are joined with single spaces, and trim drops the
        // trailing one. For example, ["Steve", "hi", "there"] gives "hi there".
        StringBuilder message = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            message.append(args[i]).append(" ");
        }
        String finalMessage = message.toString().trim();

        messageManager.sendMessage(sender, Message.MSG_YOU_TO_TARGET, target.getName(), finalMessage);
        messageManager.sendMessage(target, Message.MSG_FROM_SENDER, sender.getName(), finalMessage);
        // The sound is queued for the target through the plugin's entity scheduler instead of
        // being played inline. The chat lines above are sent at once.
        plugin.getEntitySchedulerAdapter().runOnEntity(plugin, target, () -> {
            target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        });

        // The entry is keyed by the recipient and points to the sender, so the recipient's /r goes
        // back to the sender. The sender gets no entry here, so they cannot /r until the other
        // side messages or replies.
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        return true;
    }

    private boolean handleReplyCommand(Player sender, String[] args) {
        if (args.length < 1) {
            messageManager.sendMessage(sender, Message.REPLY_USAGE);
            return true;
        }

        UUID lastMessagedUUID = lastMessaged.get(sender.getUniqueId());
        if (lastMessagedUUID == null) {
            messageManager.sendMessage(sender, Message.REPLY_NO_TARGET);
            return true;
        }

        // The target is looked up by UUID. If they are offline, the mapping is kept, so /r works
        // again once they return.
        Player target = Bukkit.getPlayer(lastMessagedUUID);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(sender, Message.REPLY_TARGET_OFFLINE);
            return true;
        }

        StringBuilder message = new StringBuilder();
        // All arguments form the text, because /r takes no target name.
        for (String arg : args) {
            message.append(arg).append(" ");
        }
        String finalMessage = message.toString().trim();

        messageManager.sendMessage(sender, Message.MSG_YOU_TO_TARGET, target.getName(), finalMessage);
        messageManager.sendMessage(target, Message.MSG_FROM_SENDER, sender.getName(), finalMessage);
        plugin.getEntitySchedulerAdapter().runOnEntity(plugin, target, () -> {
            target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        });

        // Replying re-points the other player's /r at this sender, so the pair can keep going back
        // and forth with /r alone.
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        return true;
    }

    private boolean handleTeamCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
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

        // Lowercasing makes subcommands case-insensitive; "LIST" and "list" both match.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            // Only status and list are allowed without a player, which is why the console help
            // shows just those two lines.
            case "status":
                return teamStatus(sender, args);
            case "list":
                return teamList(sender, args);

            default:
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
                        // This passes the original args unchanged; args[0] is already "ally",
                        // which matches the shape the /ally route builds.
                        return handleAllyCommand(sender, args);
                    case "tpahere":
                        return teamTpahere(player, args);
                    case "decline":
                        // "decline" with no team name does nothing and still returns true, so no
                        // usage text is shown.
                        if (args.length >= 2) {
                            return teamDecline(player, args[1]);
                        }
                        return true;
                    case "confirm":
                        return confirmAction(player);
                    default:
                        showTeamHelp(player);
                        return true;
                }
        }
    }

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

    private void showSrnkSMPHelp(Player player) {
        messageManager.sendMessage(player, Message.HELP_SMP_HEADER);
        messageManager.sendMessage(player, Message.HELP_SMP_LANG);
        messageManager.sendMessage(player, Message.HELP_SMP_STATUS);
        messageManager.sendMessage(player, Message.HELP_SMP_RELOAD);

        // Extra help lines appear only for senders who hold the matching permission.
        if (player.hasPermission("srnksmp.autospec")) {
            messageManager.sendMessage(player, Message.HELP_SMP_AUTOSPEC);
        }

        if (player.hasPermission("srnksmp.admin")) {
            messageManager.sendMessage(player, Message.HELP_SMP_ADMIN);
        }
    }

    private boolean teamAdd(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_ADD);
            return true;
        }

        // A player may lead or belong to only one team, so creating a team is refused while they
        // are in one.
        if (teamManager.hasTeam(player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_IN_TEAM);
            return true;
        }

        String teamName = args[1];

        int maxNameLength = configManager.getTeamMaxNameLength();
        // A limit of zero or less turns the length check off. With a limit of 16, a 17-character
        // name is rejected.
        if (maxNameLength > 0 && teamName.length() > maxNameLength) {
            messageManager.sendMessage(player, Message.TEAM_NAME_TOO_LONG, maxNameLength);
            return true;
        }

        // Creation can still fail after this check, and that case is reported separately below.
        if (teamManager.teamExists(teamName)) {
            messageManager.sendMessage(player, Message.TEAM_NAME_EXISTS);
            return true;
        }
        if (teamManager.createTeam(teamName, player.getUniqueId())) {
            messageManager.sendMessage(player, Message.TEAM_CREATED, teamName);
            teamListener.updatePlayerDisplayName(player);
        } else {
            messageManager.sendMessage(player, Message.TEAM_CREATE_FAILED);
        }

        return true;
    }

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
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {

            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND);
            return true;
        }
        if (teamManager.hasTeam(target.getUniqueId())) {

            messageManager.sendMessage(player, Message.TEAM_PLAYER_ALREADY_IN_TEAM);
            return true;
        }
        // This refuses the invite up front when the team is already full, using the same limit
        // that accept checks again.
        if (team.isFull(configManager.getTeamMaxMembers())) {
            messageManager.sendMessage(player, Message.TEAM_FULL, configManager.getTeamMaxMembers());
            return true;
        }
        // Only one pending invite is allowed per target and team. Another team can still invite
        // the same player.
        if (teamManager.hasInvite(target.getUniqueId(), team.getName())) {
            messageManager.sendMessage(player, Message.TEAM_ALREADY_INVITED);
            return true;
        }
        // The invite is recorded before any message is sent, so the buttons below always refer to
        // an invite that exists.
        teamManager.addInvite(target.getUniqueId(), team.getName(), player.getUniqueId());

        TextComponent message = new TextComponent(
                messageManager.getMessage(target, Message.TEAM_INVITATION_RECEIVED, team.getColor() + team.getName()));
        target.spigot().sendMessage(message);
        messageManager.sendMessage(target, Message.TEAM_INVITATION_VALIDITY,
                configManager.getTeamInviteExpireSeconds());

        TextComponent acceptButton = new TextComponent("[Accept]");
        acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
        acceptButton.setBold(true);
        // The click re-runs "/team accept <name>". This relies on the "accept" and "decline"
        // subcommand names in handleTeamCommand. Team names come from a single argument, so they
        // hold no spaces that would split this command.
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

        // An empty root keeps each button's color, bold and click settings on its own child, so
        // they do not spill over onto the separator.
        TextComponent buttons = new TextComponent("");
        buttons.addExtra(acceptButton);
        buttons.addExtra(separator);
        buttons.addExtra(declineButton);
        target.spigot().sendMessage(buttons);

        messageManager.sendMessage(player, Message.TEAM_INVITATION_SENT, target.getName());
        return true;
    }

    private boolean teamAccept(Player player, String[] args) {
        if (args.length < 2) {
            messageManager.sendMessage(player, Message.USAGE_TEAM_ACCEPT);
            return true;
        }
        String teamName = args[1];
        if (!teamManager.hasInvite(player.getUniqueId(), teamName)) {
            messageManager.sendMessage(player, Message.TEAM_NO_INVITATION);
            return true;
        }
        // An invite can outlive its team; the stale invite is removed so that it cannot be
        // accepted later.
        Team team = teamManager.getTeam(teamName);
        if (team == null) {
            messageManager.sendMessage(player, Message.TEAM_NO_LONGER_EXISTS);
            teamManager.removeInvite(player.getUniqueId(), teamName);
            return true;
        }
        // Capacity is checked again on accept because the team may have filled up after the invite
        // was sent. The invite is then dropped.
        if (team.isFull(configManager.getTeamMaxMembers())) {
            messageManager.sendMessage(player, Message.TEAM_NOW_FULL);
            teamManager.removeInvite(player.getUniqueId(), teamName);
            return true;
        }
        // The invite is consumed only when the join succeeds; if addPlayerToTeam fails, the player
        // can try the same invite again.
        if (teamManager.addPlayerToTeam(player.getUniqueId(), teamName)) {
            teamManager.removeInvite(player.getUniqueId(), teamName);
            messageManager.sendMessage(player, Message.TEAM_JOINED, team.getColor() + teamName);
            teamListener.updatePlayerDisplayName(player);
            // The member list already includes the new player at this point, so the sender is
            // skipped to avoid telling them about their own join.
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

    private boolean teamDecline(Player player, String teamName) {
        // Declining without a matching invite is silent, so a repeated click on the button shows
        // nothing.
        if (teamManager.hasInvite(player.getUniqueId(), teamName)) {
            teamManager.removeInvite(player.getUniqueId(), teamName);
            messageManager.sendMessage(player, Message.TEAM_INVITATION_DECLINED, teamName);
            Team team = teamManager.getTeam(teamName);
            if (team != null) {
                // Only online members are told; Bukkit.getPlayer gives null for anyone offline.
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

}
