package dev.lz1.srnkSMP;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Pending alliance offer from one team to another, valid until a fixed expiry timestamp.
 */
public class AllianceRequest {
    private String fromTeam;
    private String toTeam;
    private UUID requestedBy;
    private long requestedAt;
    private long expiresAt;

    public AllianceRequest(String fromTeam, String toTeam, UUID requestedBy, long expiryHours) {
        this.fromTeam = fromTeam;
        this.toTeam = toTeam;
        this.requestedBy = requestedBy;
        this.requestedAt = System.currentTimeMillis();
        // With expiryHours = 24, the request expires 86,400,000 ms after requestedAt.
        this.expiresAt = this.requestedAt + (expiryHours * 60 * 60 * 1000);
    }

    /**
     * Restores both timestamps exactly as given; nothing is recomputed from the current time.
     */
    public AllianceRequest(String fromTeam, String toTeam, UUID requestedBy, long requestedAt, long expiresAt) {
        this.fromTeam = fromTeam;
        this.toTeam = toTeam;
        this.requestedBy = requestedBy;
        this.requestedAt = requestedAt;
        this.expiresAt = expiresAt;
    }

    public String getFromTeam() {
        return fromTeam;
    }

    public String getToTeam() {
        return toTeam;
    }

    public UUID getRequestedBy() {
        return requestedBy;
    }

    public long getRequestedAt() {
        return requestedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        // The request counts as expired from the exact expiresAt millisecond onward.
        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * The result truncates toward zero, so 90 minutes left returns 1. After expiry it becomes zero
     * or negative.
     */
    public long getHoursRemaining() {
        long remainingMillis = expiresAt - System.currentTimeMillis();
        return remainingMillis / (60 * 60 * 1000);
    }

    /**
     * Gets the formatted time string showing days, hours, and minutes remaining.
     * @return Formatted time string (e.g. "2 days 5 hours", "14 hours", "30 minutes")
     */
    public String getFormattedTimeRemaining() {
        long remainingMillis = expiresAt - System.currentTimeMillis();
        // A remainder of exactly zero falls through and also produces "0 minutes".
        if (remainingMillis < 0) {
            return "0 minutes";
        }

        // Example: 25 hours 40 minutes left gives totalHours 25, days 1, hours 1 and minutes 40,
        // printed as "1 day 1 hour".
        long totalHours = remainingMillis / (60 * 60 * 1000);
        long days = totalHours / 24;
        long hours = totalHours % 24;
        long minutes = (remainingMillis % (60 * 60 * 1000)) / (60 * 1000);

        if (days > 0) {
            return days + " day" + (days > 1 ? "s" : "") + " " +
                   hours + " hour" + (hours != 1 ? "s" : "");
        } else if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "");
        } else {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        }
    }

    /**
     * Gets the formatted time string showing days, hours, and minutes remaining.
     * Uses language-specific placeholders.
     * @param messageManager The MessageManager to get translations
     * @param player The player to get the language for
     * @return Formatted time string
     */
    public String getFormattedTimeRemaining(MessageManager messageManager, org.bukkit.entity.Player player) {
        long remainingMillis = expiresAt - System.currentTimeMillis();
        if (remainingMillis < 0) {
            return messageManager.formatTime(player, 0, 0, 0, 0);
        }

        long totalHours = remainingMillis / (60 * 60 * 1000);
        long days = totalHours / 24;
        long hours = totalHours % 24;
        long minutes = (remainingMillis % (60 * 60 * 1000)) / (60 * 1000);

        return messageManager.formatTime(player, totalHours, days, hours, minutes);
    }

    /**
     * Sets the name of the team that requested the alliance.
     * @param fromTeam The new name for the requesting team
     */
    public void setFromTeam(String fromTeam) {
        // Keeps the request pointing at a renamed team. requestedBy and both timestamps stay
        // unchanged.
        this.fromTeam = fromTeam;
    }

    /**
     * Sets the name of the team that was requested for an alliance.
     * @param toTeam The new name for the target team
     */
    public void setToTeam(String toTeam) {
        this.toTeam = toTeam;
    }
}
