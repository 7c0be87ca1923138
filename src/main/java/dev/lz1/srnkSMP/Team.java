package dev.lz1.srnkSMP;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;

/**
 * A team: its name, leader, members (the leader first), message, colour, creation time and
 * whether teammates may hurt each other. TeamManager keeps the name-to-team and player-to-team
 * maps; this class only holds the team's own state.
 */
public class Team {
    private String name;
    private UUID leader;
    /**
     * Copy-on-write, so callers can walk getMembers() while members join or leave.
     */
    private final List<UUID> members;
    private String message;
    private ChatColor color;
    private final long createdAt;
    private boolean pvpEnabled;

    /**
     * A new team: the leader is its only member, the message is empty, the colour white and PvP
     * off.
     */
    public Team(String name, UUID leader) {
        this(name, leader, List.of(leader), "", ChatColor.WHITE, System.currentTimeMillis(), false);
    }

    public Team(String name, UUID leader, List<UUID> members, String message, ChatColor color, long createdAt, boolean pvpEnabled) {
        this.name = name;
        this.leader = leader;
        this.members = new CopyOnWriteArrayList<>(members);
        this.message = message;
        this.color = color;
        this.createdAt = createdAt;
        this.pvpEnabled = pvpEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    public List<UUID> getMembers() {
        return members;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ChatColor getColor() {
        return color;
    }

    public void setColor(ChatColor color) {
        this.color = color;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isPvpEnabled() {
        return pvpEnabled;
    }

    public void setPvpEnabled(boolean pvpEnabled) {
        this.pvpEnabled = pvpEnabled;
    }

    /**
     * Returns false, adding nobody, when the player is already a member or the team holds
     * maxMembers.
     */
    public boolean addMember(UUID uuid, int maxMembers) {
        if (isMember(uuid) || isFull(maxMembers)) {
            return false;
        }
        return members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public boolean isLeader(UUID uuid) {
        return leader.equals(uuid);
    }

    public boolean isFull(int maxMembers) {
        return members.size() >= maxMembers;
    }

    public int getMemberCount() {
        return members.size();
    }
}
