// Stand-in for the Bukkit server API's BukkitTask, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** Stops the task; a run already under way finishes. */
    void cancel();

    boolean isCancelled();
}
