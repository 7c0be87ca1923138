/*
 * Keeps teams, the player-to-team index, pending team invites, alliances and alliance requests in
 * concurrent in-memory maps and lists, and saves all of them except invites to teams.json in the
 * plugin data folder. The constructor loads the file before anything else can read the maps. Each
 * mutating method changes the maps and then calls markDirty, which batches changes into one
 * delayed asynchronous saveTeams. An alliance is stored twice, under each team's name, with both
 * keys pointing to one shared object, so renames and deletions must update both keys, pending
 * requests and invites together. The check methods, when called, drop expired invites and requests
 * and finished alliance terminations, and message the online players involved.
 */
package dev.lz1.srnkSMP;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lz1.srnkSMP.compat.SchedulerAdapter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TeamManager {

    private final JavaPlugin plugin;
    private final MessageManager messageManager;
    private final File teamsFile;
    private final Gson gson;

    /**
     * Team objects keyed by team name; renameTeam moves the key and the Team's own name together
     * so they stay equal.
     */
    private final ConcurrentHashMap<String, Team> teams;
    /**
     * Reverse index from player to team name, kept in step with team membership by createTeam,
     * addPlayerToTeam, removePlayerFromTeam, deleteTeam and renameTeam; a player is in at most one
     * team because every join checks this map first.
     */
    private final ConcurrentHashMap<UUID, String> playerTeams;
    /**
     * Invites per invited player, in insertion order; an entry is removed once its list becomes
     * empty, so a missing key means no invites.
     */
    private final ConcurrentHashMap<UUID, List<Invite>> pendingInvites;

    /**
     * Each alliance is present under both team names and both keys hold the same instance, so
     * getAlliance works with either team's name.
     */
    private final ConcurrentHashMap<String, Alliance> alliances;
    /**
     * Copy-on-write list: loops iterate over a snapshot, which is why code that removes while
     * looping calls the list's remove rather than an iterator's.
     */
    private final CopyOnWriteArrayList<AllianceRequest> allianceRequests;

    // Thread-safety for file I/O
    private final ReentrantReadWriteLock fileLock = new ReentrantReadWriteLock();

    // Scheduler for async saves
    private final SchedulerAdapter schedulerAdapter;

    // ConfigManager for configurable settings
    private final ConfigManager configManager;

    // Async save batching
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * A team invite held only in memory; the invite is matched by team name, so renameTeam
     * rewrites teamName in place.
     */
    private static class Invite {
        String teamName;
        UUID inviterUUID; // Who sent the invite (may be null)
        /**
         * Absolute expiry time in epoch milliseconds, fixed when the invite is created.
         */
        long expiresAt;

        Invite(String teamName, UUID inviterUUID, long expireSeconds) {
            this.teamName = teamName;
            this.inviterUUID = inviterUUID;
            // For example, expireSeconds 60 created at time T gives T + 60000; the long literal
            // keeps the multiplication in long arithmetic.
            this.expiresAt = System.currentTimeMillis() + (expireSeconds * 1000L);
        }

        boolean isExpired() {
            // Strictly greater, so an invite is still valid at exactly expiresAt.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * All maps are created empty and loadTeams runs last, so the manager is filled from disk
     * before the constructor returns.
     */
    public TeamManager(JavaPlugin plugin, MessageManager messageManager, SchedulerAdapter schedulerAdapter, ConfigManager configManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.schedulerAdapter = schedulerAdapter;
        this.configManager = configManager;
        this.teamsFile = new File(plugin.getDataFolder(), "teams.json");
        // Pretty printing only shapes the written file; reading goes through JsonParser, not this
        // Gson instance.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.teams = new ConcurrentHashMap<>();
        this.playerTeams = new ConcurrentHashMap<>();
        this.pendingInvites = new ConcurrentHashMap<>();
        this.alliances = new ConcurrentHashMap<>();
        this.allianceRequests = new CopyOnWriteArrayList<>();
        loadTeams();
    }

    /**
     * Runs under the write lock so no save can overwrite the file while it is read. Entries are
     * put into the existing maps without clearing them, so a second call adds or replaces keys but
     * keeps keys the file lacks.
     */
    public void loadTeams() {
        fileLock.writeLock().lock();
        try {
            // On a first run the data folder is created and saveTeams writes a file with empty
            // sections; saveTeams takes the same write lock again, which the reentrant lock allows
            // for the thread already holding it.
            if (!teamsFile.exists()) {
                plugin.getDataFolder().mkdirs();
                saveTeams();
                return;
            }

            // Only IOException is caught; malformed JSON, a missing required key, a bad UUID or an
            // unknown color name raise runtime exceptions that leave this method, with the lock
            // still released by the finally block.
            try (FileReader reader = new FileReader(teamsFile)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

                if (root.has("teams")) {
                    JsonObject teamsObj = root.getAsJsonObject("teams");
                    for (String teamName : teamsObj.keySet()) {
                        JsonObject teamData = teamsObj.getAsJsonObject(teamName);

                        // leader, members, message, color and createdAt are required: a missing
                        // key makes get return null and the chained call fails.
                        UUID leader = UUID.fromString(teamData.get("leader").getAsString());
                        List<UUID> members = new ArrayList<>();
                        JsonArray membersArray = teamData.getAsJsonArray("members");
                        for (int i = 0; i < membersArray.size(); i++) {
                            members.add(UUID.fromString(membersArray.get(i).getAsString()));
                        }

                        String message = teamData.get("message").getAsString();
                        // Expects the enum constant name, which is what saveTeams writes with
                        // name().
                        ChatColor color = ChatColor.valueOf(teamData.get("color").getAsString());
                        long createdAt = teamData.get("createdAt").getAsLong();
                        // Optional key; when absent the team's PvP flag starts false.
                        boolean pvpEnabled = teamData.has("pvpEnabled") ? teamData.get("pvpEnabled").getAsBoolean() : false;

                        Team team = new Team(teamName, leader, members, message, color, createdAt, pvpEnabled);
                        // The JSON key becomes both the map key and the name passed to the Team.
                        teams.put(teamName, team);
                    }
                }

                // The player index is restored as stored rather than rebuilt from team members, so
                // it matches the teams only as far as the file does.
                if (root.has("playerTeams")) {
                    JsonObject playerTeamsObj = root.getAsJsonObject("playerTeams");
                    for (String uuidStr : playerTeamsObj.keySet()) {
                        UUID uuid = UUID.fromString(uuidStr);
                        String teamName = playerTeamsObj.get(uuidStr).getAsString();
                        playerTeams.put(uuid, teamName);
                    }
                }

                // Load alliances
                if (root.has("alliances")) {
                    JsonObject alliancesObj = root.getAsJsonObject("alliances");
                    // The file holds each alliance under both team names. Each key is parsed, and
                    // the object built is stored under both of the alliance's team names, so the
                    // second key of a pair replaces the first with one object that both teams
                    // share, as acceptAllianceRequest stores it.
                    for (String teamName : alliancesObj.keySet()) {
                        JsonObject allianceData = alliancesObj.getAsJsonObject(teamName);
                        String team1 = allianceData.get("team1").getAsString();
                        String team2 = allianceData.get("team2").getAsString();
                        long establishedAt = allianceData.get("establishedAt").getAsLong();
                        // Absent and JSON null both give null; saveTeams writes a null terminating
                        // team as a JSON null property.
                        String terminatingTeam = allianceData.has("terminatingTeam") && !allianceData.get("terminatingTeam").isJsonNull()
                            ? allianceData.get("terminatingTeam").getAsString()
                            : null;
                        // Missing termination fields default to 0 and false.
                        long terminationRequestedAt = allianceData.has("terminationRequestedAt") ? allianceData.get("terminationRequestedAt").getAsLong() : 0;
                        boolean team1PvpEnabled = allianceData.has("team1PvpEnabled") ? allianceData.get("team1PvpEnabled").getAsBoolean() : false;
                        boolean team2PvpEnabled = allianceData.has("team2PvpEnabled") ? allianceData.get("team2PvpEnabled").getAsBoolean() : false;

                        Alliance alliance = new Alliance(team1, team2, establishedAt, terminatingTeam, terminationRequestedAt, team1PvpEnabled, team2PvpEnabled);
                        alliances.put(team1, alliance);
                        alliances.put(team2, alliance);
                    }
                }

                // Requests are loaded even if already expired; they leave the list later through
                // checkExpiredAllianceRequests or acceptAllianceRequest.
                if (root.has("allianceRequests")) {
                    JsonArray requestsArray = root.getAsJsonArray("allianceRequests");
                    for (int i = 0; i < requestsArray.size(); i++) {
                        JsonObject requestData = requestsArray.get(i).getAsJsonObject();
                        String fromTeam = requestData.get("fromTeam").getAsString();
                        String toTeam = requestData.get("toTeam").getAsString();
                        // All five request fields are required here.
                        UUID requestedBy = UUID.fromString(requestData.get("requestedBy").getAsString());
                        long requestedAt = requestData.get("requestedAt").getAsLong();
                        long expiresAt = requestData.get("expiresAt").getAsLong();

                        AllianceRequest request = new AllianceRequest(fromTeam, toTeam, requestedBy, requestedAt, expiresAt);
                        allianceRequests.add(request);
                    }
                }

            } catch (IOException e) {
                // After a read failure the maps keep whatever was put into them before the
                // failure, and nothing is written back.
                plugin.getLogger().warning("Failed to load teams.json: " + e.getMessage());
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * Builds a full JSON snapshot from the in-memory state and overwrites teams.json, all under
     * the write lock so two saves never write the file at once. The concurrent maps can change
     * during iteration; such a change may or may not appear here, and its own markDirty call
     * schedules another save.
     */
    public void saveTeams() {
        fileLock.writeLock().lock();
        try {
            JsonObject root = new JsonObject();
            JsonObject teamsObj = new JsonObject();
            JsonObject playerTeamsObj = new JsonObject();

            // The map key, not team.getName(), is written as the JSON key.
            for (Map.Entry<String, Team> entry : teams.entrySet()) {
                Team team = entry.getValue();
                JsonObject teamData = new JsonObject();

                teamData.addProperty("leader", team.getLeader().toString());

                JsonArray membersArray = new JsonArray();
                for (UUID member : team.getMembers()) {
                    membersArray.add(member.toString());
                }
                teamData.add("members", membersArray);

                teamData.addProperty("message", team.getMessage());
                teamData.addProperty("color", team.getColor().name());
                teamData.addProperty("createdAt", team.getCreatedAt());
                teamData.addProperty("pvpEnabled", team.isPvpEnabled());

                teamsObj.add(entry.getKey(), teamData);
            }

            for (Map.Entry<UUID, String> entry : playerTeams.entrySet()) {
                playerTeamsObj.addProperty(entry.getKey().toString(), entry.getValue());
            }

            JsonObject alliancesObj = new JsonObject();
            // Each alliance is visited under both of its keys; the set skips the second visit so
            // the object is built once.
            Set<Alliance> processedAlliances = new HashSet<>();
            for (Map.Entry<String, Alliance> entry : alliances.entrySet()) {
                Alliance alliance = entry.getValue();
                if (!processedAlliances.contains(alliance)) {
                    JsonObject allianceData = new JsonObject();
                    allianceData.addProperty("team1", alliance.getTeam1Name());
                    allianceData.addProperty("team2", alliance.getTeam2Name());
                    allianceData.addProperty("establishedAt", alliance.getEstablishedAt());
                    // A null terminating team becomes a JSON null property.
                    allianceData.addProperty("terminatingTeam", alliance.getTerminatingTeam());
                    allianceData.addProperty("terminationRequestedAt", alliance.getTerminationRequestedAt());
                    allianceData.addProperty("team1PvpEnabled", alliance.isTeam1PvpEnabled());
                    allianceData.addProperty("team2PvpEnabled", alliance.isTeam2PvpEnabled());
                    // The same object is added under both team names to match the two-key layout
                    // that loadTeams reads.
                    alliancesObj.add(alliance.getTeam1Name(), allianceData);
                    alliancesObj.add(alliance.getTeam2Name(), allianceData);
                    processedAlliances.add(alliance);
                }
            }

            JsonArray requestsArray = new JsonArray();
            for (AllianceRequest request : allianceRequests) {
                JsonObject requestData = new JsonObject();
                requestData.addProperty("fromTeam", request.getFromTeam());
                requestData.addProperty("toTeam", request.getToTeam());
                requestData.addProperty("requestedBy", request.getRequestedBy().toString());
                requestData.addProperty("requestedAt", request.getRequestedAt());
                requestData.addProperty("expiresAt", request.getExpiresAt());
                requestsArray.add(requestData);
            }

            root.add("teams", teamsObj);
            root.add("playerTeams", playerTeamsObj);
            root.add("alliances", alliancesObj);
            root.add("allianceRequests", requestsArray);

            // FileWriter replaces the file's content and, like the FileReader in loadTeams, uses
            // the platform default charset.
            try (FileWriter writer = new FileWriter(teamsFile)) {
                gson.toJson(root, writer);
            } catch (IOException e) {
                // The failure is only logged; the dirty flag has already been cleared, so the next
                // save happens on the next markDirty call.
                plugin.getLogger().warning("Failed to save teams.json: " + e.getMessage());
            }
        } finally {
            fileLock.writeLock().unlock();
        }
    }

    /**
     * The first call after a save flips dirty from false to true and schedules one async save
     * after the configured delay; calls while dirty is true do nothing. For example, three
     * createTeam calls within the delay lead to one scheduled task and one write.
     */
    public void markDirty() {
        if (dirty.compareAndSet(false, true)) {
            schedulerAdapter.scheduleAsyncDelayedTask(plugin, () -> {
                // The flag is cleared before saving, so a change made during the save sets dirty
                // again and schedules a fresh save instead of being lost.
                if (dirty.compareAndSet(true, false)) {
                    saveTeams();
                }
            }, configManager.getSaveDelayTicks());
        }
    }

    /**
     * Fails when the name is already used (exact, case-sensitive key match) or the leader already
     * belongs to a team; on success the leader is indexed under the new name.
     */
    public boolean createTeam(String name, UUID leader) {
        if (teams.containsKey(name)) {
            return false;
        }

        if (playerTeams.containsKey(leader)) {
            return false;
        }

        Team team = new Team(name, leader);
        teams.put(name, team);
        playerTeams.put(leader, name);
        markDirty();
        return true;
    }

    /**
     * Removes a team and everything that refers to it: member index entries and chat modes,
     * invites to it, its alliance under both keys, requests in either direction, and finally the
     * team itself.
     */
    public boolean deleteTeam(String name) {
        Team team = teams.get(name);
        if (team == null) {
            return false;
        }

        // Members come from the team object, so any index entry pointing here for a player missing
        // from the member list stays.
        for (UUID member : team.getMembers()) {
            playerTeams.remove(member);
            // Disable all team modes for all team members
            Command.disableTeamChannel(member);
            Command.disableAllyChannel(member);
            Command.disableLightMode(member);
        }

        // Invitations to a deleted team would otherwise still show in getInvites.
        removeInvitesToTeam(name);

        Alliance alliance = alliances.get(name);
        if (alliance != null) {
            String otherTeamName = alliance.getOtherTeam(name);
            alliances.remove(name);
            alliances.remove(otherTeamName);
            // This looks up both teams, so it must run while the deleted team is still in the
            // teams map; the map entry is removed only at the end.
            disableAllyChannelForTeams(name, otherTeamName);

            // Get the deleted team's color
            Team deletedTeam = getTeam(name);
            // The team is still in the map at this point, so its color is found; ChatColor's
            // string form is the color code, prefixed to the name.
            String coloredDeletedTeamName = deletedTeam != null ? deletedTeam.getColor() + name : name;

            // Notify the other team
            Team otherTeam = getTeam(otherTeamName);
            if (otherTeam != null) {
                for (UUID memberUUID : otherTeam.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null && member.isOnline()) {
                        messageManager.sendMessage(member, Message.ALLY_TERMINATED_TEAM_DELETED,
                            coloredDeletedTeamName);
                    }
                }
            }
        }

        // Drops requests both sent and received by this team, so none refer to a missing team.
        allianceRequests.removeIf(request -> request.getFromTeam().equals(name) || request.getToTeam().equals(name));

        // Removed last so every lookup above still finds the team.
        teams.remove(name);
        markDirty();
        return true;
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    /**
     * Returns null when the player has no team or the stored name has no team.
     */
    public Team getPlayerTeam(UUID uuid) {
        String teamName = playerTeams.get(uuid);
        return teamName != null ? teams.get(teamName) : null;
    }

    public boolean addPlayerToTeam(UUID uuid, String teamName) {
        Team team = teams.get(teamName);
        // The member limit comes from the config on each call, so changing it affects only later
        // joins.
        if (team == null || team.isFull(configManager.getTeamMaxMembers())) {
            return false;
        }

        // A player already in any team, including this one, cannot be added.
        if (playerTeams.containsKey(uuid)) {
            return false;
        }

        // The player is indexed right after being added to the team object, so the index and
        // member list change together.
        team.addMember(uuid, configManager.getTeamMaxMembers());
        playerTeams.put(uuid, teamName);
        markDirty();
        return true;
    }

    /**
     * Returns false when the player has no team or the index names a missing team; in the latter
     * case the index entry is left as it is.
     */
    public boolean removePlayerFromTeam(UUID uuid) {
        String teamName = playerTeams.get(uuid);
        if (teamName == null) {
            return false;
        }

        Team team = teams.get(teamName);
        if (team == null) {
            return false;
        }

        team.removeMember(uuid);
        playerTeams.remove(uuid);
        // Disable all team modes when leaving
        Command.disableTeamChannel(uuid);
        // The player's channel and light modes are switched off once the player is out of the
        // index and member list.
        Command.disableAllyChannel(uuid);
        Command.disableLightMode(uuid);

        // An empty team is deleted at this point, with its alliance, requests and invites.
        if (team.getMemberCount() == 0) {
            // deleteTeam calls markDirty itself; the call below then finds dirty already set and
            // does nothing extra.
            deleteTeam(teamName);
        }

        markDirty();
        return true;
    }

    public void addInvite(UUID player, String teamName, UUID inviterUUID) {
        // No duplicate check: inviting the same player to the same team twice stores two invites,
        // each with its own expiry.
        pendingInvites.computeIfAbsent(player, k -> new ArrayList<>())
                .add(new Invite(teamName, inviterUUID, configManager.getTeamInviteExpireSeconds()));
    }

    public void addInvite(UUID player, String teamName) {
        // Without an inviter, checkExpiredInvites only notifies the invitee.
        addInvite(player, teamName, null);
    }

    /**
     * Removes every invite from that team for the player, duplicates included, and drops the
     * player's entry if none remain.
     */
    public void removeInvite(UUID player, String teamName) {
        List<Invite> invites = pendingInvites.get(player);
        if (invites != null) {
            invites.removeIf(invite -> invite.teamName.equals(teamName));
            if (invites.isEmpty()) {
                pendingInvites.remove(player);
            }
        }
    }

    /**
     * Two passes: first strip this team's invites from every list, then drop players whose lists
     * became empty.
     */
    public void removeInvitesToTeam(String teamName) {
        for (List<Invite> invites : pendingInvites.values()) {
            invites.removeIf(invite -> invite.teamName.equals(teamName));
        }
        pendingInvites.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * Expiry is not checked here; an expired invite counts until checkExpiredInvites removes it.
     */
    public boolean hasInvite(UUID player, String teamName) {
        List<Invite> invites = pendingInvites.get(player);
        if (invites == null) {
            return false;
        }
        return invites.stream().anyMatch(invite -> invite.teamName.equals(teamName));
    }

    /**
     * Returns a new list of team names in invite order, with a name repeated once per duplicate
     * invite; an unknown player gives an empty list.
     */
    public List<String> getInvites(UUID player) {
        List<Invite> invites = pendingInvites.get(player);
        if (invites == null) {
            return new ArrayList<>();
        }
        List<String> teamNames = new ArrayList<>();
        for (Invite invite : invites) {
            teamNames.add(invite.teamName);
        }
        return teamNames;
    }

    /**
     * For each player, removes the expired invites and notifies the online invitee and inviter
     * about each, then drops the player's entry once the list is empty.
     */
    public void checkExpiredInvites() {
        pendingInvites.entrySet().removeIf(entry -> {
            UUID playerUUID = entry.getKey();
            List<Invite> invites = entry.getValue();
            invites.removeIf(invite -> {
                if (invite.isExpired()) {
                    // Notify invitee
                    Player invitee = Bukkit.getPlayer(playerUUID);
                    if (invitee != null && invitee.isOnline()) {
                        messageManager.sendMessage(invitee, Message.TEAM_INVITE_EXPIRED_INVITEE,
                            invite.teamName);
                    }

                    // Notify inviter
                    if (invite.inviterUUID != null) {
                        Player inviter = Bukkit.getPlayer(invite.inviterUUID);
                        if (inviter != null && inviter.isOnline()) {
                            // The inviter is told the invitee's name from getOfflinePlayer, which
                            // can be null for a player the server has never seen.
                            messageManager.sendMessage(inviter, Message.TEAM_INVITE_EXPIRED_INVITER,
                                Bukkit.getOfflinePlayer(playerUUID).getName());
                        }
                    }
                    return true;
                }
                return false;
            });
            return invites.isEmpty();
        });
    }

    /**
     * A live view of the map's values: later team changes show through it and nothing is copied.
     */
    public Collection<Team> getAllTeams() {
        return teams.values();
    }

    public boolean teamExists(String name) {
        return teams.containsKey(name);
    }

    public boolean hasTeam(UUID uuid) {
        return playerTeams.containsKey(uuid);
    }

    /**
     * False if either player has no team, so two teamless players are never counted as teammates.
     */
    public boolean isSameTeam(UUID player1, UUID player2) {
        String team1 = playerTeams.get(player1);
        String team2 = playerTeams.get(player2);
        return team1 != null && team1.equals(team2);
    }

    /**
     * Moves a team to a new name everywhere the name is used: the Team object, the teams key, each
     * member's index entry, the alliance's name field and key, requests and invites. Renaming a
     * team to its own name returns false, because the new name already exists as a key.
     */
    public boolean renameTeam(String oldName, String newName) {
        Team team = teams.get(oldName);
        if (team == null) {
            return false;
        }

        if (teams.containsKey(newName)) {
            return false;
        }

        // Update team name
        team.setName(newName);

        // Update teams map
        teams.remove(oldName);
        // The old key is removed before the new one is added; the Team was already renamed, so the
        // key and the name match again.
        teams.put(newName, team);

        // Update player team mappings
        for (UUID memberUUID : team.getMembers()) {
            playerTeams.put(memberUUID, newName);
        }

        // Update alliance
        Alliance alliance = alliances.get(oldName);
        // The alliance object is shared with the other team's key, so setting the name field
        // updates both views; only this team's key moves.
        if (alliance != null) {
            // Update alliance's team names
            if (alliance.getTeam1Name().equals(oldName)) {
                // Whichever side matches the old name is renamed; if team1 does not match, team2
                // is assumed to.
                alliance.setTeam1Name(newName);
            } else {
                alliance.setTeam2Name(newName);
            }
            alliances.remove(oldName);
            alliances.put(newName, alliance);
        }

        // Update alliance requests
        for (AllianceRequest request : allianceRequests) {
            // Requests are changed in place; the copy-on-write snapshot holds the same objects, so
            // the change reaches the list.
            if (request.getFromTeam().equals(oldName)) {
                request.setFromTeam(newName);
            }
            if (request.getToTeam().equals(oldName)) {
                request.setToTeam(newName);
            }
        }

        // Update pending invites
        for (List<Invite> invites : pendingInvites.values()) {
            for (Invite invite : invites) {
                if (invite.teamName.equals(oldName)) {
                    invite.teamName = newName;
                }
            }
        }

        markDirty();
        return true;
    }

    /**
     * Runs checks in order, messaging the player and returning false on the first failure: both
     * teams exist, they differ, the sender has no outgoing request, the sender has no alliance,
     * and the target has not already asked the sender. On success nothing is sent to the player
     * and true is returned.
     */
    public boolean sendAllianceRequest(String fromTeam, String toTeam, UUID requestedBy, Player player) {
        if (!teamExists(fromTeam) || !teamExists(toTeam)) {
            messageManager.sendMessage(player, Message.TEAM_NOT_FOUND);
            return false;
        }

        if (fromTeam.equals(toTeam)) {
            messageManager.sendMessage(player, Message.ALLY_CANNOT_ALLY_SELF);
            return false;
        }

        // A team can have only one outgoing request at a time, though it may receive several.
        AllianceRequest existing = getOutgoingRequest(fromTeam);
        if (existing != null) {
            // Get the team that was invited
            String existingToTeamName = existing.getToTeam();
            Team existingToTeam = getTeam(existingToTeamName);
            String coloredExistingToTeamName = existingToTeam != null
                ? existingToTeam.getColor() + existingToTeamName
                : existingToTeamName;

            messageManager.sendMessage(player, Message.ALLY_REQUEST_ALREADY_SENT, coloredExistingToTeamName);
            return false;
        }

        // Any alliance blocks sending, including one pending termination.
        Alliance existingAlliance = getAlliance(fromTeam);
        if (existingAlliance != null) {
            // Get the other team in the alliance
            String otherTeamName = existingAlliance.getOtherTeam(fromTeam);
            Team otherTeam = getTeam(otherTeamName);
            String coloredOtherTeamName = otherTeam != null
                ? otherTeam.getColor() + otherTeamName
                : otherTeamName;

            messageManager.sendMessage(player, Message.ALLY_ALREADY_ALLIED, coloredOtherTeamName);
            return false;
        }

        // A request in the opposite direction already exists, so the player is pointed to it
        // instead of a second request being made.
        AllianceRequest incomingRequest = getRequestBetween(toTeam, fromTeam);
        if (incomingRequest != null) {
            // Get the team that sent the request
            Team requestingTeam = getTeam(toTeam);
            String coloredToTeamName = requestingTeam != null
                ? requestingTeam.getColor() + toTeam
                : toTeam;

            messageManager.sendMessage(player, Message.ALLY_REQUEST_ALREADY_RECEIVED, coloredToTeamName);
            return false;
        }

        // The expiry is passed to the request in hours from the config.
        AllianceRequest request = new AllianceRequest(fromTeam, toTeam, requestedBy, configManager.getAllianceRequestExpireHours());
        allianceRequests.add(request);
        markDirty();
        return true;
    }

    /**
     * Accepts the request sent by requestingTeam to acceptingTeam; the direction matters, because
     * getRequestBetween matches sender and receiver in order.
     */
    public boolean acceptAllianceRequest(String acceptingTeam, String requestingTeam, Player player) {
        AllianceRequest request = getRequestBetween(requestingTeam, acceptingTeam);
        if (request == null) {
            messageManager.sendMessage(player, Message.ALLY_NO_REQUEST);
            return false;
        }

        // An expired request is removed and saved even though the accept fails.
        if (request.isExpired()) {
            allianceRequests.remove(request);
            markDirty();
            player.sendMessage(ChatColor.RED + "That alliance request has expired.");
            return false;
        }

        Alliance fromAlliance = getAlliance(requestingTeam);
        Alliance toAlliance = getAlliance(acceptingTeam);

        // The requesting team must have no alliance at all, even one pending termination.
        if (fromAlliance != null) {
            player.sendMessage(ChatColor.RED + requestingTeam + " is already allied with another team.");
            return false;
        }

        // The accepting team may still hold an alliance only if it is pending termination and its
        // cooldown is over; that old alliance is then dropped under both keys.
        if (toAlliance != null) {
            if (toAlliance.getStatus() != Alliance.AllianceStatus.PENDING_TERMINATION) {
                player.sendMessage(ChatColor.RED + "You are already allied with another team.");
                return false;
            }

            if (!toAlliance.isTerminationComplete(configManager.getAllianceTerminationCooldownHours())) {
                player.sendMessage(ChatColor.RED + "You cannot accept a new alliance until " +
                    toAlliance.getFormattedTimeUntilTermination(configManager.getAllianceTerminationCooldownHours()) +
                    " after breaking your current alliance.");
                return false;
            }

            alliances.remove(acceptingTeam);
            alliances.remove(toAlliance.getOtherTeam(acceptingTeam));
        }

        // The requesting team becomes team1 and the accepting team team2, and both keys point to
        // the one new object.
        Alliance alliance = new Alliance(requestingTeam, acceptingTeam);
        alliances.put(requestingTeam, alliance);
        alliances.put(acceptingTeam, alliance);

        // Only this request is removed; other requests involving either team stay in the list.
        allianceRequests.remove(request);
        markDirty();
        return true;
    }

    /**
     * Removes the request from requestingTeam to denyingTeam, whether or not it has expired.
     */
    public boolean denyAllianceRequest(String denyingTeam, String requestingTeam, Player player) {
        AllianceRequest request = getRequestBetween(requestingTeam, denyingTeam);
        if (request == null) {
            messageManager.sendMessage(player, Message.ALLY_NO_REQUEST);
            return false;
        }

        allianceRequests.remove(request);
        markDirty();
        return true;
    }

    /**
     * Forms an alliance directly without a request; returns null on success or an error text. Each
     * team's existing alliance must be pending termination with its cooldown complete, and is then
     * dropped under both keys. Team1's finished alliance is removed before team2 is checked, so an
     * error about team2 comes back after that removal has already happened.
     */
    public String createAlliance(String team1Name, String team2Name) {
        Alliance team1Alliance = getAlliance(team1Name);
        Alliance team2Alliance = getAlliance(team2Name);

        if (team1Alliance != null) {
            if (team1Alliance.getStatus() != Alliance.AllianceStatus.PENDING_TERMINATION) {
                return team1Name + " is already allied with another team.";
            }

            if (!team1Alliance.isTerminationComplete(configManager.getAllianceTerminationCooldownHours())) {
                return team1Name + " cannot form a new alliance until " +
                    team1Alliance.getFormattedTimeUntilTermination(configManager.getAllianceTerminationCooldownHours()) +
                    " after breaking their current alliance.";
            }

            alliances.remove(team1Name);
            alliances.remove(team1Alliance.getOtherTeam(team1Name));
        }

        if (team2Alliance != null) {
            if (team2Alliance.getStatus() != Alliance.AllianceStatus.PENDING_TERMINATION) {
                return team2Name + " is already allied with another team.";
            }

            if (!team2Alliance.isTerminationComplete(configManager.getAllianceTerminationCooldownHours())) {
                return team2Name + " cannot form a new alliance until " +
                    team2Alliance.getFormattedTimeUntilTermination(configManager.getAllianceTerminationCooldownHours()) +
                    " after breaking their current alliance.";
            }

            alliances.remove(team2Name);
            alliances.remove(team2Alliance.getOtherTeam(team2Name));
        }

        // Both keys are set to the same new object, as acceptAllianceRequest does.
        Alliance alliance = new Alliance(team1Name, team2Name);
        alliances.put(team1Name, alliance);
        alliances.put(team2Name, alliance);
        markDirty();
        return null;
    }

    /**
     * Returns null on success or an error text, the same contract as createAlliance and
     * startAllianceTermination.
     */
    public String cancelAllianceRequest(String teamName) {
        AllianceRequest request = getOutgoingRequest(teamName);
        if (request == null) {
            return "You don't have any pending alliance requests.";
        }

        allianceRequests.remove(request);
        markDirty();
        return null;
    }

    /**
     * Marks the alliance as ending, with this team as the one ending it; the alliance stays under
     * both keys until checkCompletedAllianceTerminations removes it once the configured cooldown
     * has passed.
     */
    public String startAllianceTermination(String teamName) {
        Alliance alliance = getAlliance(teamName);
        if (alliance == null) {
            return "You don't have an active alliance.";
        }

        if (alliance.getStatus() == Alliance.AllianceStatus.PENDING_TERMINATION) {
            return "Alliance termination is already in progress.";
        }

        // Start termination - channel is disabled once the alliance is actually removed
        alliance.startTermination(teamName);

        // Only the termination state changes; the save writes terminatingTeam and
        // terminationRequestedAt so the countdown survives a reload.
        markDirty();
        return null;
    }

    public Alliance getAlliance(String teamName) {
        return alliances.get(teamName);
    }

    /**
     * Returns a new list of requests received by the team, expired ones included.
     */
    public List<AllianceRequest> getPendingRequestsFor(String teamName) {
        List<AllianceRequest> requests = new ArrayList<>();
        for (AllianceRequest request : allianceRequests) {
            if (request.getToTeam().equals(teamName)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /**
     * Returns the first request sent by the team, or null; sendAllianceRequest keeps at most one
     * per sender.
     */
    public AllianceRequest getOutgoingRequest(String teamName) {
        for (AllianceRequest request : allianceRequests) {
            if (request.getFromTeam().equals(teamName)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Matches sender and receiver in order, so A to B is not found when asked for B to A.
     */
    private AllianceRequest getRequestBetween(String fromTeam, String toTeam) {
        for (AllianceRequest request : allianceRequests) {
            if (request.getFromTeam().equals(fromTeam) && request.getToTeam().equals(toTeam)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Walks a snapshot of the request list, notifies the sending team's online members about each
     * expired request, and removes it. The message carries the target team's name without color.
     */
    public void checkExpiredAllianceRequests() {
        boolean changed = false;
        Iterator<AllianceRequest> iterator = allianceRequests.iterator();
        while (iterator.hasNext()) {
            AllianceRequest request = iterator.next();
            if (request.isExpired()) {
                Team fromTeam = getTeam(request.getFromTeam());
                if (fromTeam != null) {
                    for (UUID memberUUID : fromTeam.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUUID);
                        if (member != null && member.isOnline()) {
                            messageManager.sendMessage(member, Message.ALLY_REQUEST_EXPIRED,
                                request.getToTeam());
                        }
                    }
                }
                // CopyOnWriteArrayList iterators do not support remove()
                allianceRequests.remove(request);
                // Saving happens once after the loop rather than once per removed request.
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    /**
     * Copies the alliances into a set so each shared object is looked at once instead of once per
     * key, collects those whose termination cooldown is complete, and then handles them in a
     * second loop.
     */
    public void checkCompletedAllianceTerminations() {
        List<Alliance> toRemove = new ArrayList<>();
        for (Alliance alliance : new HashSet<>(alliances.values())) {
            if (alliance.isTerminationComplete(configManager.getAllianceTerminationCooldownHours())) {
                toRemove.add(alliance);
            }
        }

        for (Alliance alliance : toRemove) {
            String team1 = alliance.getTeam1Name();
            String team2 = alliance.getTeam2Name();
            String terminatingTeam = alliance.getTerminatingTeam();

            Team team1Obj = getTeam(team1);
            Team team2Obj = getTeam(team2);

            // Notify team 1
            if (team1Obj != null) {
                for (UUID memberUUID : team1Obj.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null && member.isOnline()) {
                        // The team that ended the alliance gets ALLY_REMOVED and the other team
                        // gets ALLY_REMOVED_BY_OTHER; each message names the other team.
                        if (team1.equals(terminatingTeam)) {
                            messageManager.sendMessage(member, Message.ALLY_REMOVED, team2);
                        } else {
                            messageManager.sendMessage(member, Message.ALLY_REMOVED_BY_OTHER, team2);
                        }
                    }
                }
            }

            // Notify team 2
            if (team2Obj != null) {
                for (UUID memberUUID : team2Obj.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null && member.isOnline()) {
                        if (team2.equals(terminatingTeam)) {
                            messageManager.sendMessage(member, Message.ALLY_REMOVED, team1);
                        } else {
                            messageManager.sendMessage(member, Message.ALLY_REMOVED_BY_OTHER, team1);
                        }
                    }
                }
            }

            // Disable ally channel for all members of both teams
            disableAllyChannelForTeams(team1, team2);

            // Both keys are removed so neither team still finds the ended alliance.
            alliances.remove(team1);
            alliances.remove(team2);
        }

        if (!toRemove.isEmpty()) {
            markDirty();
        }
    }

    /**
     * Turns off the ally channel for every member of both teams; a name not found in the teams map
     * is skipped.
     */
    private void disableAllyChannelForTeams(String team1Name, String team2Name) {
        Team team1 = getTeam(team1Name);
        Team team2 = getTeam(team2Name);

        if (team1 != null) {
            for (UUID memberUUID : team1.getMembers()) {
                Command.disableAllyChannel(memberUUID);
            }
        }

        if (team2 != null) {
            for (UUID memberUUID : team2.getMembers()) {
                Command.disableAllyChannel(memberUUID);
            }
        }
    }

    /**
     * Removes an alliance regardless of its status or cooldown, and sends no messages; returns
     * null on success or an error text.
     */
    public String forceRemoveAlliance(String teamName) {
        Alliance alliance = alliances.get(teamName);
        if (alliance == null) {
            return "That team is not in an alliance.";
        }

        String otherTeamName = alliance.getOtherTeam(teamName);

        // Disable ally channel for all members of both teams
        disableAllyChannelForTeams(teamName, otherTeamName);

        // Both keys go, as everywhere an alliance ends.
        alliances.remove(teamName);
        alliances.remove(otherTeamName);
        markDirty();
        return null;
    }

    /**
     * Sends a raw text line to each online member of the named team; an unknown team name sends
     * nothing.
     */
    private void notifyTeam(String teamName, String message) {
        Team team = getTeam(teamName);
        if (team != null) {
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    member.sendMessage(message);
                }
            }
        }
    }
}
