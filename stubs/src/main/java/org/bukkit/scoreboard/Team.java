// Stand-in for the Bukkit server API's scoreboard Team, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.scoreboard;

/** A scoreboard team: entries (player names) shown with its prefix and suffix. */
public interface Team {
    String getName();

    String getPrefix();

    void setPrefix(String prefix);

    void setSuffix(String suffix);

    /** Adds the entry, taking it out of any other team of the scoreboard. */
    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);
}
