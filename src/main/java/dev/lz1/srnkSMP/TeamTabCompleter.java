/*
 * Suggests arguments for the /ally and /team commands: the command name picks a branch, the
 * argument count and subcommand pick a list, and filterMatching narrows that list to what the
 * player has typed. Fixed lists cover subcommands and options such as colors and on/off. Live
 * lists come from TeamManager (team names, invites, alliance requests) and from the online
 * players. The /team ally branch at the third argument repeats the /ally second-argument logic
 * shifted by one position.
 */
package dev.lz1.srnkSMP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Tab completion for team and ally commands.
 */
public class TeamTabCompleter implements TabCompleter {

    /**
     * Source of team membership, team names, player invites and pending alliance requests for the
     * dynamic suggestions.
     */
    private final TeamManager teamManager;

    public TeamTabCompleter(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    /**
     * Each branch returns as soon as it matches. When no branch produces a list, the method ends
     * by returning the empty list created below, so no suggestions are shown.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only players get suggestions. Returning null lets Bukkit fall back to its default
        // completion for other senders, such as the console.
        if (!(sender instanceof Player player)) {
            return null;
        }

        List<String> completions = new ArrayList<>();

        // Handle /ally commands
        if (command.getName().equalsIgnoreCase("ally")) {
            // The first argument is the subcommand. For example, typing "c" offers "cancel",
            // "chat" and "confirm".
            if (args.length == 1) {
                return filterMatching(Arrays.asList(
                        "add", "accept", "deny", "cancel", "remove", "status", "pvp", "chat", "confirm"
                ), args[0]);
            }

            if (args.length == 2) {
                String subCommand = args[0].toLowerCase();
                switch (subCommand) {
                    // Offers every team except the player's own, since a team cannot ally with
                    // itself. A player without a team reaches the break and gets no suggestions.
                    case "add": {
                        Team playerTeam = teamManager.getPlayerTeam(player.getUniqueId());
                        if (playerTeam != null) {
                            return filterMatching(teamManager.getAllTeams().stream()
                                    .map(Team::getName)
                                    .filter(name -> !name.equals(playerTeam.getName()))
                                    .collect(Collectors.toList()), args[1]);
                        }
                        break;
                    }
                    // Lists the teams that sent requests to the player's team, because only those
                    // names can be accepted or denied.
                    case "accept":
                    case "deny": {
                        Team team = teamManager.getPlayerTeam(player.getUniqueId());
                        if (team != null) {
                            List<AllianceRequest> incomingRequests = teamManager.getPendingRequestsFor(team.getName());
                            return filterMatching(incomingRequests.stream()
                                    .map(AllianceRequest::getFromTeam)
                                    .collect(Collectors.toList()), args[1]);
                        }
                        break;
                    }
                    case "pvp": {
                        return filterMatching(Arrays.asList("on", "off"), args[1]);
                    }
                    case "status": {
                        return filterMatching(teamManager.getAllTeams().stream()
                                .map(Team::getName)
                                .collect(Collectors.toList()), args[1]);
                    }
                }
            }
        }

        // Checked independently of the /ally branch above. Both cannot match, since a command has
        // a single name.
        if (command.getName().equalsIgnoreCase("team")) {
            if (args.length == 1) {
                List<String> subCommands = Arrays.asList(
                        "add", "invite", "accept", "decline", "remove", "leave", "delete",
                        "leader", "status", "list", "message", "chat", "color", "name", "pvp", "light", "ally", "confirm", "tpahere"
                );
                return filterMatching(subCommands, args[0]);
            }

            if (args.length == 2) {
                String subCommand = args[0].toLowerCase();

                // Subcommands not listed here, such as "leave" or "list", take no suggested second
                // argument.
                switch (subCommand) {
                    case "invite":
                    case "remove":
                    case "leader":
                        return filterMatching(Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .collect(Collectors.toList()), args[1]);

                    // The suggestions are whatever invite entries TeamManager returns for this
                    // player, filtered by prefix.
                    case "accept":
                    case "decline":
                        return filterMatching(teamManager.getInvites(player.getUniqueId()), args[1]);

                    case "status":
                        return filterMatching(teamManager.getAllTeams().stream()
                                .map(Team::getName)
                                .collect(Collectors.toList()), args[1]);

                    case "color":
                        return filterMatching(Arrays.asList(
                                "red", "gold", "yellow", "green", "aqua", "blue", "light_purple", "white"
                        ), args[1]);

                    case "pvp":
                        return filterMatching(Arrays.asList("on", "off"), args[1]);

                    case "message":
                        return filterMatching(Arrays.asList("add", "delete"), args[1]);

                    case "ally":
                        return filterMatching(Arrays.asList("add", "accept", "deny", "cancel", "remove", "status", "pvp", "chat", "confirm"), args[1]);
                }
            }

            // Handles "/team ally <sub> <arg>": the ally subcommand sits in args[1] and the value
            // being typed in args[2].
            if (args.length == 3 && args[0].equalsIgnoreCase("ally")) {
                String allySubCommand = args[1].toLowerCase();

                switch (allySubCommand) {
                    case "add": {
                        Team playerTeam = teamManager.getPlayerTeam(player.getUniqueId());
                        if (playerTeam != null) {
                            return filterMatching(teamManager.getAllTeams().stream()
                                    .map(Team::getName)
                                    .filter(name -> !name.equals(playerTeam.getName()))
                                    .collect(Collectors.toList()), args[2]);
                        }
                        break;
                    }
                    case "accept":
                    case "deny": {
                        Team team = teamManager.getPlayerTeam(player.getUniqueId());
                        if (team != null) {
                            List<AllianceRequest> incomingRequests = teamManager.getPendingRequestsFor(team.getName());
                            return filterMatching(incomingRequests.stream()
                                    .map(AllianceRequest::getFromTeam)
                                    .collect(Collectors.toList()), args[2]);
                        }
                        break;
                    }
                    case "pvp": {
                        return filterMatching(Arrays.asList("on", "off"), args[2]);
                    }
                    case "status": {
                        return filterMatching(teamManager.getAllTeams().stream()
                                .map(Team::getName)
                                .collect(Collectors.toList()), args[2]);
                    }
                }
            }
        }

        // Returns the empty list when no branch matched.
        return completions;
    }

    /**
     * Filters a list of options to those that start with the partial input.
     */
    private List<String> filterMatching(List<String> options, String input) {
        // Both sides are lowercased, so the match ignores case: "GR" matches "green". An empty
        // input matches every option, so a blank argument shows the full list.
        String lowerInput = input.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lowerInput))
                .collect(Collectors.toList());
    }
}
