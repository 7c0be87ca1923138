package dev.lz1.srnkSMP;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles the team ally sub-commands and the reply-toggle mode. Any action that changes an
 * alliance must be issued twice within the confirmation window.
 */
public class Command implements CommandExecutor {
    /**
     * Maps a player to the player they last messaged. The map is static, so it is shared by every
     * instance and lives as long as the class.
     */
    private static ConcurrentHashMap<UUID, UUID> lastMessaged = new ConcurrentHashMap<>();
    private final TeamManager teamManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;

    // An action that has to be repeated before it expires to be carried out.
    private static class PendingAction {
        String type;
        String targetName;
        String teamName;
        long expiresAt;

        PendingAction(String type, String targetName, String teamName, long expireMs) {
            this.type = type;
            this.targetName = targetName;
            this.teamName = teamName;
            // The expiry is fixed when the action is created. For example, expireMs 30000 created
            // at time T expires after T + 30000.
            this.expiresAt = System.currentTimeMillis() + expireMs;
        }

        PendingAction(String type, String targetName, long expireMs) {
            this(type, targetName, null, expireMs);
        }

        PendingAction(String type, long expireMs) {
            this(type, null, null, expireMs);
        }

        boolean isExpired() {
            // This is a strict comparison, so an action is still valid at exactly expiresAt.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * One pending action per player. Starting any confirmable action replaces whatever was pending
     * before, so beginning an "ally_deny" silently discards an unconfirmed "ally_add".
     */
    private static ConcurrentHashMap<UUID, PendingAction> pendingActions = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<UUID, Boolean> rtoggleMode = new ConcurrentHashMap<>();
    /**
     * Toggles reply mode for the player. It always returns true, so usage is never shown.
     */
    private boolean handleRToggleCommand(Player player) {
        boolean currentMode = rtoggleMode.getOrDefault(player.getUniqueId(), false);
        // The mode is flipped before the checks run. Each failure path below must write false
        // back, or the player would be left in toggle mode with no usable target.
        rtoggleMode.put(player.getUniqueId(), !currentMode);

        // Enabling requires a last-messaged player who is currently online. Disabling always
        // succeeds.
        if (!currentMode) {
            UUID lastMessagedUUID = lastMessaged.get(player.getUniqueId());
            if (lastMessagedUUID == null) {
                messageManager.sendMessage(player, Message.RTOGGLE_NO_TARGET);
                rtoggleMode.put(player.getUniqueId(), false);
                return true;
            }

            Player target = Bukkit.getPlayer(lastMessagedUUID);
            if (target == null || !target.isOnline()) {
                messageManager.sendMessage(player, Message.RTOGGLE_TARGET_OFFLINE);
                rtoggleMode.put(player.getUniqueId(), false);
                return true;
            }

            messageManager.sendMessage(player, Message.RTOGGLE_ENABLED, target.getName());
        } else {
            messageManager.sendMessage(player, Message.RTOGGLE_DISABLED);
        }

        return true;
    }

    public static boolean isRToggleMode(UUID uuid) {
        return rtoggleMode.getOrDefault(uuid, false);
    }

    /**
     * This stores false rather than removing the entry. isRToggleMode reads either one as off.
     */
    public static void disableRToggle(UUID uuid) {
        rtoggleMode.put(uuid, false);
    }

    public static UUID getLastMessaged(UUID uuid) {
        return lastMessaged.get(uuid);
    }

    /**
     * This is static and takes the message manager as a parameter, so it can be called without a
     * Command instance.
     */
    public static void checkExpiredActions(MessageManager messageManager) {
        // Expired entries are dropped whether or not the player is online. Only online players get
        // the expiry notice.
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

    private boolean handleAllyCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            if (sender instanceof Player p) {
                showAllyHelp(p);
            } else {
                // The console has no per-player language, so the configured default language is
                // validated and used instead.
                String lang = messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_ALLIANCE_COMMANDS));
                sender.sendMessage(messageManager.getMessage(lang, Message.HELP_ALLY_STATUS));
            }
            return true;
        }

        // Only the sub-command is case-insensitive. Team names in args[2] are passed on and
        // compared with their case unchanged.
        String subCommand = args[1].toLowerCase();

        // Status is the only ally sub-command the console may run. Every other one needs a player.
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
        // This is the second step of a two-step confirmation. It only runs if the same player
        // repeats "ally add" with the exact same team name (case-sensitive) before the pending
        // entry expires. Otherwise the else branch records a new pending action.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_add") && targetTeamName.equals(pending.targetName)) {
            // The pending entry is removed before the request is attempted. A failed request
            // therefore still uses up the confirmation, and a retry starts again with the warning.
            pendingActions.remove(player.getUniqueId());
            boolean success = teamManager.sendAllianceRequest(team.getName(), targetTeamName, player.getUniqueId(), player);
            if (success) {
                Team targetTeam = teamManager.getTeam(targetTeamName);
                // The target team can disappear between the two steps. If it has, the plain name
                // is shown without colour and no members are notified.
                String coloredTargetName = (targetTeam != null) ? targetTeam.getColor() + targetTeamName : targetTeamName;
                messageManager.sendMessage(player, Message.ALLY_REQUEST_SENT, coloredTargetName);

                if (targetTeam != null) {
                    for (UUID memberUUID : targetTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_REQUEST_RECEIVED, team.getColor() + team.getName());

                            // The accept and deny buttons go only to the target team's leader,
                            // since those sub-commands reject non-leaders.
                            if (targetTeam.isLeader(memberUUID)) {
                                net.md_5.bungee.api.chat.TextComponent acceptButton = new net.md_5.bungee.api.chat.TextComponent("[Accept]");
                                acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                                acceptButton.setBold(true);
                                // The click text must match this command's own syntax, with
                                // args[1] "accept" and args[2] the team name. Clicking runs the
                                // first step, which shows the warning. Clicking again within the
                                // window confirms.
                                acceptButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/team ally accept " + team.getName()));
                                acceptButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.ComponentBuilder(messageManager.getMessage(member, Message.ALLY_CLICK_ACCEPT)).create()));
                                net.md_5.bungee.api.chat.TextComponent separator = new net.md_5.bungee.api.chat.TextComponent("  ");
                                net.md_5.bungee.api.chat.TextComponent denyButton = new net.md_5.bungee.api.chat.TextComponent("[Deny]");
                                denyButton.setColor(net.md_5.bungee.api.ChatColor.RED);
                                denyButton.setBold(true);
                                denyButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, "/team ally deny " + team.getName()));
                                denyButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT, new net.md_5.bungee.api.chat.ComponentBuilder(messageManager.getMessage(member, Message.ALLY_CLICK_DENY)).create()));

                                acceptButton.addExtra(separator);
                                acceptButton.addExtra(denyButton);

                                member.spigot().sendMessage(acceptButton);
                            }
                        }
                    }
                }
            }
        } else {
            Team targetTeam = teamManager.getTeam(targetTeamName);
            if (targetTeam == null) {
                messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
                return true;
            }

            // Seconds are multiplied by 1000L so the product is computed as a long. For example,
            // 30 seconds gives an expiry of now + 30000 ms.
            pendingActions.put(player.getUniqueId(), new PendingAction("ally_add", targetTeamName, configManager.getConfirmationExpireSeconds() * 1000L));
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_HEADER);
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE1);
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE2);
            // This line quotes how long the sent request itself stays open, in hours. That is
            // separate from the confirmation window in seconds.
            messageManager.sendMessage(player, Message.ALLY_ADD_WARNING_LINE3, configManager.getAllianceRequestExpireHours());
            messageManager.sendMessage(player, Message.ALLY_ADD_CONFIRMATION_QUESTION, targetTeam.getColor() + targetTeam.getName());
            messageManager.sendMessage(player, Message.ALLY_CONFIRM_PROMPT, configManager.getConfirmationExpireSeconds());
        }

        return true;
    }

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
        // The type must match, so a pending "ally_add" for the same team name cannot confirm an
        // accept.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_accept") && requestingTeamName.equals(pending.targetName)) {
            pendingActions.remove(player.getUniqueId());
            boolean success = teamManager.acceptAllianceRequest(team.getName(), requestingTeamName, player);
            if (success) {
                Team requestingTeam = teamManager.getTeam(requestingTeamName);
                // Both teams are notified only when the requesting team still exists after the
                // accept.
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

        // The target is taken from the team's outgoing request, so this sub-command needs no team
        // name argument.
        AllianceRequest outgoingRequest = teamManager.getOutgoingRequest(team.getName());
        if (outgoingRequest == null) {
            messageManager.sendMessage(player, Message.ALLY_CANCEL_NO_REQUEST);
            return true;
        }

        String targetTeamName = outgoingRequest.getToTeam();

        PendingAction pending = pendingActions.get(player.getUniqueId());
        // Unlike add, accept and deny, this matches on type alone. The confirmation cancels
        // whatever outgoing request exists at the time of the second call.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_cancel")) {
            pendingActions.remove(player.getUniqueId());
            // A null result means success. Otherwise the returned text is shown in red as-is,
            // without going through the message catalogue.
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
            // The first step is refused if the target team no longer exists, so no pending action
            // is recorded in that case.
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

        // The other team's name is read before confirmation, because after termination starts it
        // is needed for the notices.
        String otherTeamName = alliance.getOtherTeam(team.getName());

        PendingAction pending = pendingActions.get(player.getUniqueId());
        // As with cancel, only the type is checked. The alliance that is current when the player
        // confirms is the one that gets terminated.
        if (pending != null && !pending.isExpired() && pending.type.equals("ally_remove")) {
            pendingActions.remove(player.getUniqueId());
            // This starts the termination cooldown rather than ending the alliance at once. The
            // hours come from the config and are quoted in every notice below.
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

                for (UUID memberUUID : team.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    // The initiating leader is skipped here because they already received
                    // ALLY_REMOVAL_STARTED above.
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

}
