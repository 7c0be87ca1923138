// Stand-in for the Bukkit server API's BukkitScheduler, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's ticks (20 a second). A delay of 0 means the next tick. On the
 * stand-in the asynchronous tasks run on the ticks too.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    /** Runs after delayTicks, then every periodTicks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks);
}
