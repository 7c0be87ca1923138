/*
 * Maps each SchedulerAdapter call directly onto the server's BukkitScheduler, which is looked up
 * once when the adapter is built. Delays and periods pass through in ticks unchanged, and a delay
 * of 0 is not raised to 1 as the Folia adapter does.
 */
package dev.lz1.srnkSMP.compat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Implementation for standard Bukkit/Spigot/Paper servers.
 *
 */
public class BukkitSchedulerAdapter implements SchedulerAdapter {

    private final BukkitScheduler scheduler;

    public BukkitSchedulerAdapter() {
        // Every method below reuses this one scheduler instance.
        this.scheduler = Bukkit.getScheduler();
    }

    @Override
    public void scheduleDelayedTask(Plugin plugin, Runnable task, long delayTicks) {
        scheduler.runTaskLater(plugin, task, delayTicks);
    }

    @Override
    public void scheduleRepeatingTask(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        scheduler.runTaskTimer(plugin, task, delayTicks, periodTicks);
    }

    @Override
    public void scheduleAsyncTask(Plugin plugin, Runnable task) {
        scheduler.runTaskAsynchronously(plugin, task);
    }

    @Override
    public void scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delayTicks) {
        scheduler.runTaskLaterAsynchronously(plugin, task, delayTicks);
    }
}
