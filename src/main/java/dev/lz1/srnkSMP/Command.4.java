package dev.lz1.srnkSMP;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command executor for the plugin. teamAdmin handles the admin subcommands and always returns
 * true, so every failure sends its own message instead of relying on the return value.
 */
public class Command implements CommandExecutor {
    private final TeamManager teamManager;
    private final TeamListener teamListener;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    /**
     * Holds at most one pending confirmation per player UUID, shared by all instances because it
     * is static. Storing a new request of any type overwrites the previous one, so starting a
     * second confirmation cancels the first. Expired entries are not purged; they stay until
     * overwritten or consumed.
     */
    private static ConcurrentHashMap<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();

    /**
     * A two-step confirmation waiting to be repeated. type names the action. teamName and
     * targetName keep the raw arguments from the first request and are compared with exact string
     * equality, so the repeat must use the same spelling and case.
     */
    private static class PendingAction {
        String type;
        String targetName;
        String teamName;
        long expiresAt;

        /**
         * expiresAt is an absolute wall-clock time in milliseconds. Example: created at time t
         * with 30000 ms, the action expires after t + 30000.
         */
        PendingAction(String type, String targetName, String teamName, long expireMs) {
            this.type = type;
            this.targetName = targetName;
            this.teamName = teamName;
            this.expiresAt = System.currentTimeMillis() + expireMs;
        }

        PendingAction(String type, String targetName, long expireMs) {
            this(type, targetName, null, expireMs);
        }

        PendingAction(String type, long expireMs) {
            this(type, null, null, expireMs);
        }

        /**
         * The comparison is strictly greater, so the action is still valid at exactly expiresAt.
         * It uses currentTimeMillis, so a change to the system clock shifts the window.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Admin subcommand handler. args[1] is the team name and args[2] the action; args[0] is not
     * read here. Players need op or srnksmp.team.admin. The console skips the permission check but
     * must pass --confirm. For players, remove, delete, ally add and ally remove are two-step: the
     * first call stores a PendingAction, and the same command repeated within the window runs it.
     * All other actions apply at once, and a --confirm from a player never replaces the two-step
     * prompt.
     */
    private boolean teamAdmin(CommandSender sender, String[] args) {
        if (sender instanceof Player player &&
                (!player.isOp() && !player.hasPermission("srnksmp.team.admin"))) {
            messageManager.sendMessage(player, Message.ADMIN_NO_PERMISSION);
            return true;
        }

        // language is only used on console paths, where it is passed to getMessage. Player
        // messages go through sendMessage(Player, ...), which takes no language argument here, so
        // language stays null for players.
        String language = sender instanceof Player ? null : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());

        // Only the team and the action are required here; each case checks its own argument count.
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
        boolean isConsole = !(sender instanceof Player);
        boolean hasConfirmFlag = false;

        // The flag may appear at any position, even before the action, and is matched
        // case-insensitively. Without it nothing changes, and an example command is echoed back.
        if (isConsole) {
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

        // Null on the console. Every use below is either guarded by isConsole or sits in a
        // player-only branch.
        Player senderPlayer = isConsole ? null : (Player) sender;

        switch (action) {
            case "remove" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> remove <player> [--confirm]");
                    return true;
                }
                // getPlayer(String) only finds online players and also accepts a name prefix. An
                // offline member cannot be removed this way, and the target is resolved again when
                // the command is repeated.
                Player target = Bukkit.getPlayer(args[3]);
                if (target == null) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_PLAYER_NOT_FOUND));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_PLAYER_NOT_FOUND);
                    }
                    return true;
                }
                // A leader cannot be removed. Leadership has to be transferred first, or the team
                // deleted.
                if (team.isLeader(target.getUniqueId())) {
                    if (isConsole) {
                        sender.sendMessage(messageManager.getMessage(language, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE));
                    } else {
                        messageManager.sendMessage(senderPlayer, Message.TEAM_LEADER_MUST_TRANSFER_OR_DELETE);
                    }
                    return true;
                }
                // The console runs immediately because --confirm was already required above.
                // Messages are only sent when removePlayerFromTeam reports success.
                if (isConsole) {
                    if (teamManager.removePlayerFromTeam(target.getUniqueId())) {
                        sender.sendMessage(messageManager.getMessage(language, Message.ADMIN_PLAYER_REMOVED, target.getName(), team.getName()));
                        messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                        teamListener.updatePlayerDisplayName(target);
                    }
                } else {
                    // Confirms only if the stored action is unexpired, has the same type, and
                    // names the same team and target arguments. Anything else replaces the stored
                    // action with a fresh prompt.
                    PendingAction pending = pendingActions.get(senderPlayer.getUniqueId());
                    if (pending != null && !pending.isExpired() && pending.type.equals("admin_remove") &&
                        args[1].equals(pending.teamName) && args[3].equals(pending.targetName)) {
                        // The entry is removed before the change runs, so repeating the command
                        // again starts a new prompt instead of acting twice.
                        pendingActions.remove(senderPlayer.getUniqueId());
                        if (teamManager.removePlayerFromTeam(target.getUniqueId())) {
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_PLAYER_REMOVED, target.getName(), team.getName());
                            messageManager.sendMessage(target, Message.TEAM_YOU_WERE_REMOVED, team.getColor() + team.getName());
                            teamListener.updatePlayerDisplayName(target);
                        }
                    } else {
                        // Seconds are widened to long before multiplying, so large configured
                        // values cannot overflow int. Example: 30 seconds becomes 30000 ms.
                        pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_remove", args[3], args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_REMOVE, target.getName());
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                    }
                }
            }
            case "delete" -> {
                // The name is captured before deleteTeam so the messages can still use it
                // afterwards.
                String teamName = team.getName();
                if (isConsole) {
                    if (teamManager.deleteTeam(teamName)) {
                        sender.sendMessage(messageManager.getMessage(language, Message.ADMIN_TEAM_DELETED, teamName));
                        // Members are read from the Team reference taken before deletion, not
                        // looked up again. Offline members get no message and no display refresh.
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
                    // Delete confirmation matches on the team argument only; targetName is stored
                    // as null.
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
                        pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_delete", null, args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_DELETE, team.getColor() + teamName);
                        messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                    }
                }
            }
            case "leader" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> leader <player> [--confirm]");
                    return true;
                }
                // An offline member gets the same not-member message as a non-member, and nothing
                // changes. Leadership transfer has no confirmation step, even for players.
                Player newLeader = Bukkit.getPlayer(args[3]);
                if (newLeader != null && team.isMember(newLeader.getUniqueId())) {
                    team.setLeader(newLeader.getUniqueId());
                    // markDirty follows every direct change to a Team or Alliance object in this
                    // method.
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
                String messageAction = args[3].toLowerCase();
                if (messageAction.equals("add")) {
                    if (args.length < 5) {
                        sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> message add <text> [--confirm]");
                        return true;
                    }
                    // Joins every word from args[4] on with single spaces and drops each --confirm
                    // token wherever it appears. The trailing space is then trimmed. Example:
                    // "hello", "--confirm", "world" becomes "hello world". If every word was
                    // --confirm, the stored message is empty.
                    StringBuilder msg = new StringBuilder();
                    for (int i = 4; i < args.length; i++) {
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
                    // Null and empty both count as no message. Deleting stores an empty string
                    // rather than null.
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
            case "color" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> color <color> [--confirm]");
                    return true;
                }
                try {
                    // valueOf needs the exact constant name after upper-casing, so "dark_red"
                    // becomes DARK_RED. Formatting constants such as BOLD are enum values too and
                    // are accepted. An unknown name throws IllegalArgumentException, which shows
                    // the usage message and leaves the color unchanged.
                    org.bukkit.ChatColor color = org.bukkit.ChatColor.valueOf(args[3].toUpperCase());
                    team.setColor(color);
                    teamManager.markDirty();
                    // Refreshes member display names so the new color is shown.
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
            case "invite" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> invite <player> [--confirm]");
                    return true;
                }
                // Checks run in order: the player is online, is in no team, this team is not full,
                // and this team has not already invited them. Only the first failing check is
                // reported.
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
                // The member limit is read from config on each invite.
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

                // The console has no UUID, so the invite is stored with a null inviter.
                UUID inviterUUID = isConsole ? null : senderPlayer.getUniqueId();
                teamManager.addInvite(inviteTarget.getUniqueId(), team.getName(), inviterUUID);

                // Texts for the invited player are resolved with getMessage(inviteTarget, ...),
                // using the recipient rather than the sender.
                TextComponent message = new TextComponent(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_RECEIVED, team.getColor() + team.getName()));
                inviteTarget.spigot().sendMessage(message);
                messageManager.sendMessage(inviteTarget, Message.TEAM_INVITATION_VALIDITY, configManager.getTeamInviteExpireSeconds());

                TextComponent acceptButton = new TextComponent("[Accept]");
                acceptButton.setColor(ChatColor.GREEN);
                acceptButton.setBold(true);
                // The click command text is fixed when the invite is sent. A later rename leaves
                // the button sending the old team name.
                acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team accept " + team.getName()));
                acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_CLICK_ACCEPT)).create()));

                TextComponent separator = new TextComponent("  ");

                TextComponent declineButton = new TextComponent("[Decline]");
                declineButton.setColor(ChatColor.RED);
                declineButton.setBold(true);
                declineButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team decline " + team.getName()));
                declineButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messageManager.getMessage(inviteTarget, Message.TEAM_INVITATION_CLICK_DENY)).create()));

                // An empty root component with extras keeps both buttons and the spacer on one
                // chat line. Each button keeps its own click and hover.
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
            case "pvp" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> pvp <on|off> [--confirm]");
                    return true;
                }
                // Only on or off is accepted, case-insensitively; anything else changes nothing.
                // sendMessage(CommandSender, ...) serves both the console and players. Only online
                // members are notified.
                String setting = args[3].toLowerCase();
                if (setting.equals("on")) {
                    team.setPvpEnabled(true);
                    teamManager.markDirty();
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
            case "ally" -> {
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> ally <remove|pvp|add> [--confirm]");
                    return true;
                }

                String allyAction = args[3].toLowerCase();

                // The pvp and add branches return from inside themselves. Only remove falls
                // through to the code after the unknown-action check.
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
                        // The setting is stored per team inside the alliance, keyed by this team's
                        // name, and only this team's members are notified. If the other team
                        // cannot be found, its plain name is shown without color.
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

                    // This compares the resolved names, so two arguments that getTeam maps to the
                    // same team are still rejected.
                    if (team.getName().equals(targetTeam.getName())) {
                        sender.sendMessage(ChatColor.RED + "A team cannot ally with itself.");
                        return true;
                    }

                    // A team may be in only one alliance. Both sides are checked before creating,
                    // and the message names the team that is already allied and its partner.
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
                        // createAlliance returns null on success, or an error text that is shown
                        // as is.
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
                        // The confirmation must match both the team argument and the target team
                        // argument as typed.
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
                            // Here targetName holds the other team's name, not a player name.
                            pendingActions.put(senderPlayer.getUniqueId(), new PendingAction("admin_ally_add", args[4], args[1], configManager.getConfirmationExpireSeconds() * 1000L));
                            messageManager.sendMessage(senderPlayer, Message.ADMIN_ALLY_ADD_CONFIRM, team.getColor() + team.getName(), targetTeam.getColor() + targetTeamName);
                            messageManager.sendMessage(senderPlayer, Message.TEAM_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
                        }
                    }
                    return true;
                }

                if (!allyAction.equals("remove")) {
                    sender.sendMessage(ChatColor.RED + "Unknown ally action. Use: " + ChatColor.GRAY + "add, remove, pvp");
                    return true;
                }

                // Only the remove action reaches this point.
                Alliance alliance = teamManager.getAlliance(team.getName());
                if (alliance == null) {
                    sender.sendMessage(ChatColor.RED + "That team is not in an alliance.");
                    return true;
                }

                String otherTeamName = alliance.getOtherTeam(team.getName());
                Team otherTeam = teamManager.getTeam(otherTeamName);

                if (isConsole) {
                    // Removal has two stages. The first removal starts termination with a cooldown
                    // in hours. Removing again while the status is PENDING_TERMINATION ends the
                    // alliance immediately.
                    if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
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
                    // The alliance status is read when the command is repeated, not when the
                    // prompt was shown. If termination started in between, confirming forces
                    // immediate removal.
                    PendingAction allyPending = pendingActions.get(senderPlayer.getUniqueId());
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
                        // The prompt text depends on the current status, but the stored action
                        // does not record that status.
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
                // Rejects --confirm in the name position so the flag can never become a team name.
                if (args.length < 4 || args[3].equalsIgnoreCase("--confirm")) {
                    sender.sendMessage(ChatColor.RED + "Usage: " + ChatColor.GRAY + "/srnksmp admin <team> name <newname> [--confirm]");
                    return true;
                }
                String newTeamName = args[3];
                String oldTeamName = team.getName();

                int maxNameLength = configManager.getTeamMaxNameLength();
                // A limit of zero or less disables the length check. Example: with a limit of 16,
                // a 17-character name is refused.
                if (maxNameLength > 0 && newTeamName.length() > maxNameLength) {
                    messageManager.sendMessage(sender, Message.TEAM_NAME_TOO_LONG, maxNameLength);
                    return true;
                }

                // This is an exact, case-sensitive comparison, so a change of case only is passed
                // on to teamExists.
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

                // Uses the Team reference from before the rename for the display refresh and
                // color, and newTeamName for the text.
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
            default -> sender.sendMessage(ChatColor.RED + "Unknown action. Use: " + ChatColor.GRAY + "remove, delete, leader, message, color, invite, pvp, ally, name");
        }
        // Always true; every failure path has already sent its own message.
        return true;
    }

}
