package dev.lz1.srnkSMP;

import org.bukkit.entity.Player;

/**
 * Alliance between two teams, keyed by their current names. It is pending termination exactly
 * while terminatingTeam is non-null.
 */
public class Alliance {
    public enum AllianceStatus {
        ACTIVE,
        PENDING_TERMINATION
    }

    private String team1Name;
    private String team2Name;
    private long establishedAt;
    /**
     * Volatile so that writes from one thread are seen by reads on another. The termination team
     * and its timestamp are still written as two separate steps.
     */
    private volatile String terminatingTeam;
    private volatile long terminationRequestedAt;
    private volatile boolean team1PvpEnabled;
    private volatile boolean team2PvpEnabled;

    public Alliance(String team1Name, String team2Name) {
        this.team1Name = team1Name;
        this.team2Name = team2Name;
        this.establishedAt = System.currentTimeMillis();
        this.terminatingTeam = null;
        this.terminationRequestedAt = 0;
        this.team1PvpEnabled = false;
        this.team2PvpEnabled = false;
    }

    public Alliance(String team1Name, String team2Name, long establishedAt,
                    String terminatingTeam, long terminationRequestedAt, boolean team1PvpEnabled, boolean team2PvpEnabled) {
        this.team1Name = team1Name;
        this.team2Name = team2Name;
        this.establishedAt = establishedAt;
        this.terminatingTeam = terminatingTeam;
        this.terminationRequestedAt = terminationRequestedAt;
        this.team1PvpEnabled = team1PvpEnabled;
        this.team2PvpEnabled = team2PvpEnabled;
    }

    public String getTeam1Name() {
        return team1Name;
    }

    public String getTeam2Name() {
        return team2Name;
    }

    public long getEstablishedAt() {
        return establishedAt;
    }

    public String getTerminatingTeam() {
        return terminatingTeam;
    }

    public long getTerminationRequestedAt() {
        return terminationRequestedAt;
    }

    /**
     * Status depends only on terminatingTeam. An elapsed cooldown does not change it;
     * isTerminationComplete reports that instead.
     */
    public AllianceStatus getStatus() {
        if (terminatingTeam != null) {
            return AllianceStatus.PENDING_TERMINATION;
        }
        return AllianceStatus.ACTIVE;
    }

    /**
     * Any name that does not equal team1Name returns team1Name, including an unknown name or null.
     * Check hasTeam first when the name is not known to belong here.
     */
    public String getOtherTeam(String teamName) {
        if (this.team1Name.equals(teamName)) {
            return this.team2Name;
        } else {
            return this.team1Name;
        }
    }

    public boolean hasTeam(String teamName) {
        return this.team1Name.equals(teamName) || this.team2Name.equals(teamName);
    }

    /**
     * Calling this again replaces the terminating team and restarts the cooldown from now.
     */
    public void startTermination(String teamName) {
        this.terminatingTeam = teamName;
        this.terminationRequestedAt = System.currentTimeMillis();
    }

    /**
     * Returns -1 when no termination is pending. The division truncates toward zero: with a
     * 48-hour cooldown requested 10.5 hours ago, 37.5 hours remain and 37 is returned. Once the
     * cooldown has passed, the result is zero or negative.
     */
    public long getHoursUntilTermination(long cooldownHours) {
        if (terminatingTeam == null) {
            return -1;
        }

        // cooldownHours is a long, so the product is computed in long arithmetic. For example, 48
        // gives 172,800,000 ms.
        long cooldownMillis = cooldownHours * 60 * 60 * 1000;
        long timeSinceRequest = System.currentTimeMillis() - terminationRequestedAt;
        long remainingTime = cooldownMillis - timeSinceRequest;

        return remainingTime / (60 * 60 * 1000);
    }

    /**
     * Gets the formatted time string showing days, hours, and minutes until termination.
     * @param cooldownHours The termination cooldown in hours
     * @return Formatted time string (e.g. "2 days 5 hours", "14 hours", "30 minutes")
     */
    public String getFormattedTimeUntilTermination(long cooldownHours) {
        if (terminatingTeam == null) {
            return "0 minutes";
        }

        long cooldownMillis = cooldownHours * 60 * 60 * 1000;
        long timeSinceRequest = System.currentTimeMillis() - terminationRequestedAt;
        long remainingTime = cooldownMillis - timeSinceRequest;

        // Only a negative remainder returns here. Exactly zero falls through and also yields "0
        // minutes".
        if (remainingTime < 0) {
            return "0 minutes";
        }

        // Example: 53.5 hours left (192,600,000 ms) gives hours 53, days 2, remainingHours 5 and
        // minutes 30, printed as "2 days 5 hours". Minutes are shown only when days and hours are
        // both zero.
        long hours = remainingTime / (60 * 60 * 1000);
        long days = hours / 24;
        long remainingHours = hours % 24;
        long minutes = (remainingTime % (60 * 60 * 1000)) / (60 * 1000);

        if (days > 0) {
            // "day" is singular only for exactly one day, and "hours" is plural for zero too, e.g.
            // "1 day 0 hours".
            return days + " day" + (days > 1 ? "s" : "") + " " +
                   remainingHours + " hour" + (remainingHours != 1 ? "s" : "");
        } else if (remainingHours > 0) {
            return remainingHours + " hour" + (remainingHours != 1 ? "s" : "");
        } else {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        }
    }

    /**
     * Gets the formatted time string showing days, hours, and minutes until termination.
     * Uses language-specific placeholders.
     * @param cooldownHours The termination cooldown in hours
     * @param messageManager The MessageManager to get translations
     * @param player The player to get the language for
     * @return Formatted time string
     */
    public String getFormattedTimeUntilTermination(long cooldownHours, MessageManager messageManager, org.bukkit.entity.Player player) {
        if (terminatingTeam == null) {
            // No pending termination and an elapsed cooldown both pass all zeros to the
            // translator.
            return messageManager.formatTime(player, 0, 0, 0, 0);
        }

        long cooldownMillis = cooldownHours * 60 * 60 * 1000;
        long timeSinceRequest = System.currentTimeMillis() - terminationRequestedAt;
        long remainingTime = cooldownMillis - timeSinceRequest;

        if (remainingTime < 0) {
            return messageManager.formatTime(player, 0, 0, 0, 0);
        }

        long totalHours = remainingTime / (60 * 60 * 1000);
        long days = totalHours / 24;
        long hours = totalHours % 24;
        long minutes = (remainingTime % (60 * 60 * 1000)) / (60 * 1000);

        // Both the total hours and the day/hour split are passed, so the translated format can use
        // either.
        return messageManager.formatTime(player, totalHours, days, hours, minutes);
    }

    /**
     * Gets the formatted time string showing days, hours, and minutes until termination.
     * Uses language-specific placeholders.
     * @param cooldownHours The termination cooldown in hours
     * @param messageManager The MessageManager to get translations
     * @param lang The language code
     * @return Formatted time string
     */
    public String getFormattedTimeUntilTermination(long cooldownHours, MessageManager messageManager, String lang) {
        if (terminatingTeam == null) {
            return messageManager.formatTime(lang, 0, 0, 0, 0);
        }

        long cooldownMillis = cooldownHours * 60 * 60 * 1000;
        long timeSinceRequest = System.currentTimeMillis() - terminationRequestedAt;
        long remainingTime = cooldownMillis - timeSinceRequest;

        if (remainingTime < 0) {
            return messageManager.formatTime(lang, 0, 0, 0, 0);
        }

        long totalHours = remainingTime / (60 * 60 * 1000);
        long days = totalHours / 24;
        long hours = totalHours % 24;
        long minutes = (remainingTime % (60 * 60 * 1000)) / (60 * 1000);

        return messageManager.formatTime(lang, totalHours, days, hours, minutes);
    }

    /**
     * Completion counts from the exact cooldown boundary (>=), so a zero cooldown completes
     * immediately.
     */
    public boolean isTerminationComplete(long cooldownHours) {
        if (terminatingTeam == null) {
            return false;
        }

        long cooldownMillis = cooldownHours * 60 * 60 * 1000;
        return (System.currentTimeMillis() - terminationRequestedAt) >= cooldownMillis;
    }

    /**
     * Checks if PvP is enabled for the specified team in this alliance.
     * @param teamName The name of the team to check
     * @return true if PvP is enabled, false otherwise
     */
    public boolean isPvpEnabled(String teamName) {
        // A team outside this alliance always reads as false.
        if (team1Name.equals(teamName)) {
            return team1PvpEnabled;
        } else if (team2Name.equals(teamName)) {
            return team2PvpEnabled;
        }
        return false;
    }

    /**
     * Sets PvP status for the specified team in this alliance.
     * @param teamName The name of the team to set PvP for
     * @param enabled PvP enabled status
     */
    public void setPvpEnabled(String teamName, boolean enabled) {
        // Names outside this alliance are ignored without error.
        if (team1Name.equals(teamName)) {
            this.team1PvpEnabled = enabled;
        } else if (team2Name.equals(teamName)) {
            this.team2PvpEnabled = enabled;
        }
    }

    /**
     * Gets whether team1 has PvP enabled.
     * @return true if team1 has PvP enabled, false otherwise
     */
    public boolean isTeam1PvpEnabled() {
        return team1PvpEnabled;
    }

    /**
     * Gets whether team2 has PvP enabled.
     * @return true if team2 has PvP enabled, false otherwise
     */
    public boolean isTeam2PvpEnabled() {
        return team2PvpEnabled;
    }

    /**
     * Sets the name of team1.
     * @param team1Name The new name for team1
     */
    public void setTeam1Name(String team1Name) {
        // hasTeam, getOtherTeam and the PvP lookups match on the current names, so a team rename
        // must be applied here. terminatingTeam is not updated by these setters.
        this.team1Name = team1Name;
    }

    /**
     * Sets the name of team2.
     * @param team2Name The new name for team2
     */
    public void setTeam2Name(String team2Name) {
        this.team2Name = team2Name;
    }
}
