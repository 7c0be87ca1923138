package dev.lz1.srnkSMP;

import dev.lz1.srnkSMP.compat.EntitySchedulerAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for alliance, teleport request and auto-spectator commands. Handlers report bad input
 * with their own messages and then return true, except where a teleport manager result is passed
 * back.
 */
public class Command implements CommandExecutor {

    private final SrnkSMP plugin;
    private final TeamManager teamManager;
    private final MessageManager messageManager;
    private final ConfigManager configManager;
    private final TeleportManager teleportManager;

    /**
     * Show alliance status.
     * /ally status [team]
     */
    private boolean allyStatus(CommandSender sender, String[] args) {
        // Becomes false whenever a team name is given, even if it is the sender's own team. Naming
        // your own team therefore hides the request lines.
        boolean isOwnTeam = true;
        // Only the console path reads this. Players get messages in their own language, so for
        // them it stays null.
        String defaultLang = (sender instanceof Player)
            ? null
            : messageManager.getValidatedDefaultLanguage(configManager.getDefaultLanguage());

        Team team;
        // The team name is the third argument; the first two are the command words, as in "/ally
        // status <team>".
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
            // The lookup succeeded, so a named team is shown as a read-only view without requests
            // or buttons.
            isOwnTeam = false;
        } else {
            // No team specified: show player's own team's alliance (must be in team)
            if (!(sender instanceof Player)) {
                sender.sendMessage(org.bukkit.ChatColor.RED + "Console must specify a team name: /ally status <team>");
                return true;
            }
            Player player = (Player) sender;
            // With no name given, the sender's own team is shown, so a player outside any team
            // gets a hint to name one.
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
                // The allied team may no longer exist; white keeps the line readable instead of
                // failing on a null team.
                org.bukkit.ChatColor otherColor = (otherTeam != null) ? otherTeam.getColor() : org.bukkit.ChatColor.WHITE;

                // Get PvP status
                boolean myPvpEnabled = alliance.isPvpEnabled(team.getName());
                // Each side's PvP flag is separate, so both are shown; one team can enable it
                // while the other keeps it off.
                boolean theirPvpEnabled = alliance.isPvpEnabled(otherTeamName);
                String myPvpStatus = myPvpEnabled ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);
                String theirPvpStatus = theirPvpEnabled ? messageManager.getMessage(player, Message.ON) : messageManager.getMessage(player, Message.OFF);

                // Check if alliance is pending termination
                if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
                    String timeRemaining = alliance.getFormattedTimeUntilTermination(
                        configManager.getAllianceTerminationCooldownHours(), messageManager, player);
                    String terminatingTeam = alliance.getTerminatingTeam();
                    // The colour is reset to white after the team name, so the parenthesised text
                    // does not take the team colour. The countdown is red and then reset to white
                    // for the text after it.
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
                // A team has at most one outgoing request here, shown on a single line.
                if (outgoing != null) {
                    Team targetTeam = teamManager.getTeam(outgoing.getToTeam());
                    // A white fallback, as for the allied team, in case the target team no longer
                    // exists.
                    org.bukkit.ChatColor targetColor = (targetTeam != null) ? targetTeam.getColor() : org.bukkit.ChatColor.WHITE;

                    // Format time
                    String timeStr = outgoing.getFormattedTimeRemaining(messageManager, player);

                    // Main request info
                    TextComponent requestLine = new TextComponent(messageManager.getMessage(player, Message.STATUS_OUTGOING_REQUEST,
                        targetColor + outgoing.getToTeam(),
                        timeStr));

                    // Cancel button (only for leaders)
                    if (isLeader) {
                        // Members who are not leaders see the request without the button. The
                        // click runs the cancel subcommand as the clicking player, so the command
                        // still checks permissions itself.
                        TextComponent cancelButton = new TextComponent(messageManager.getMessage(player, Message.ALLY_BUTTON_CANCEL));
                        cancelButton.setColor(ChatColor.RED);
                        cancelButton.setBold(true);
                        cancelButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/team ally cancel"));
                        cancelButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            new ComponentBuilder(messageManager.getMessage(player, Message.ALLY_CLICK_CANCEL)).create()));

                        // The space is a separate component so it stays unstyled and does not take
                        // the button's red bold formatting.
                        requestLine.addExtra(new TextComponent(" "));
                        requestLine.addExtra(cancelButton);
                    }

                    player.spigot().sendMessage(requestLine);
                }

                // Show incoming pending requests, one line each
                java.util.List<AllianceRequest> pending = teamManager.getPendingRequestsFor(team.getName());
                // The header is sent only when at least one request exists; an empty list prints
                // nothing.
                if (!pending.isEmpty()) {
                    messageManager.sendMessage(player, Message.ALLY_STATUS_PENDING_HEADER, new Object[0]);
                    for (AllianceRequest req : pending) {
                        Team fromTeam = teamManager.getTeam(req.getFromTeam());
                        org.bukkit.ChatColor fromColor = (fromTeam != null) ? fromTeam.getColor() : org.bukkit.ChatColor.WHITE;

                        String timeStr = req.getFormattedTimeRemaining(messageManager, player);

                        // Create message line
                        TextComponent message = new TextComponent("  " + fromColor + req.getFromTeam() + org.bukkit.ChatColor.GRAY +
                                " " + messageManager.getMessage(player, Message.STATUS_EXPIRES_IN, timeStr) + " ");
                        // Extras inherit the parent component's formatting unless they set their
                        // own. The separator stays gray, while the buttons override it with their
                        // own colour and bold.
                        message.setColor(ChatColor.GRAY);

                        // Only show buttons for leaders
                        if (isLeader) {
                            // Accept button
                            TextComponent accept = new TextComponent(messageManager.getMessage(player, Message.ALLY_BUTTON_ACCEPT));
                            accept.setColor(ChatColor.GREEN);
                            accept.setBold(true);
                            // The sending team's name is embedded in the click command, so
                            // accepting or denying targets exactly this request.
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
        // The on/off word is the third argument, after the two command words.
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

        // Lowercased so "ON" and "On" are accepted as well.
        String toggle = args[2].toLowerCase();

        if (toggle.equals("on")) {
            // An unchanged value returns early, so markDirty is only called when a flag really
            // changes.
            if (alliance.isPvpEnabled(team.getName())) {
                messageManager.sendMessage(player, Message.ALLY_PVP_ALREADY_ENABLED, new Object[0]);
                return true;
            }

            // Only this team's side of the alliance is changed; the allied team's flag stays as it
            // was.
            alliance.setPvpEnabled(team.getName(), true);
            teamManager.markDirty();

            // Notify all team members
            String otherTeamName = alliance.getOtherTeam(team.getName());
            Team otherTeam = teamManager.getTeam(otherTeamName);
            // Only online members of the acting team are told; the allied team gets no message
            // here.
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
        // The target is the first argument. Bukkit's name lookup can match a partial name, so the
        // player found may not match the text typed exactly.
        if (args.length < 1) {
            messageManager.sendMessage(player, Message.USAGE_TPA, new Object[0]);
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null || !target.isOnline()) {
            messageManager.sendMessage(player, Message.TEAM_PLAYER_NOT_FOUND, new Object[0]);
            return true;
        }

        // Requests to yourself are refused here, before the teleport manager sees them.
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
        return teleportManager.acceptRequest(player);
    }

    /**
     * Handle /tpdeny command - Deny a teleport request
     */
    private boolean handleTpdenyCommand(Player player, String[] args) {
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
        // Eligible means online, not the leader, and with no pending or in-progress teleport. This
        // avoids one member getting a second request on top of an open one.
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

        // With no eligible members, nothing is sent to the teleport manager at all.
        if (eligibleMembers.isEmpty()) {
            messageManager.sendMessage(player, Message.TEAM_NO_ELIGIBLE_MEMBERS, new Object[0]);
            return true;
        }

        // Send requests to all eligible members
        int successCount = teleportManager.sendTeamTpahereRequest(player, eligibleMembers);

        // The manager may send fewer requests than were eligible. If none went out, this method
        // prints no confirmation.
        if (successCount > 0) {
            messageManager.sendMessage(player, Message.TP_TEAM_REQUEST_SENT, new Object[]{successCount});
        }

        return true;
    }

    /**
     * Toggle the automatic spectator mode globally
     */
    private boolean handleAutospecCommand(CommandSender sender, String[] args) {
        // Exactly one argument is accepted; anything else shows the usage message.
        if (args.length != 1) {
            messageManager.sendMessage(sender, Message.USAGE_AUTOSPEC);
            return true;
        }

        String option = args[0].toLowerCase();

        if (option.equals("on")) {
            if (plugin.isSpecModeEnabled()) {
                // The already-enabled message takes the word "enabled" in the reader's language:
                // the player's own for players, the validated default language for the console.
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
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Other operators are matched by name. A console sender's name matches no player,
                // so every online operator is told.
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
                // Operators are left in spectator; only non-operators are moved back to survival.
                if (onlinePlayer.getGameMode() == GameMode.SPECTATOR && !onlinePlayer.isOp()) {
                    entityScheduler.runOnEntity(plugin, onlinePlayer, () -> {
                        onlinePlayer.setGameMode(GameMode.SURVIVAL);
                        messageManager.sendMessage(onlinePlayer, Message.SPECMODE_CHANGED_TO_SURVIVAL, new Object[0]);
                    });
                    // This counts changes scheduled, not completed, so the total below is reported
                    // before the changes have necessarily run.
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

        return true;
    }

}
