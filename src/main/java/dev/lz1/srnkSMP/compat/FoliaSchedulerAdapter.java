/*
 * Routes SchedulerAdapter calls to Folia's schedulers. Delayed and repeating tasks go to the
 * global region scheduler, which counts in ticks. Async tasks go to the async scheduler, which
 * counts in wall-clock time. Each Runnable is wrapped in a lambda that ignores the scheduled-task
 * handle, and no method returns that handle.
 */
package dev.lz1.srnkSMP.compat;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Implementation for Folia servers (region-based threading).
 *
 */
public class FoliaSchedulerAdapter implements SchedulerAdapter {

    @Override
    public void scheduleDelayedTask(Plugin plugin, Runnable task, long delayTicks) {
        // Folia requires delay >= 1, convert 0 to 1
        long actualDelay = Math.max(1L, delayTicks);
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduledTask -> task.run(), actualDelay);
    }

    @Override
    public void scheduleRepeatingTask(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Folia requires delay >= 1, convert 0 to 1
        long actualDelay = Math.max(1L, delayTicks);
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> task.run(), actualDelay, periodTicks);
    }

    @Override
    public void scheduleAsyncTask(Plugin plugin, Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduledTask -> task.run());
    }

    @Override
    public void scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delayTicks) {
        // Converts ticks to milliseconds at 50 ms per tick, so 10 ticks becomes 500 ms.
        long delayMs = delayTicks * 50L;
        Bukkit.getAsyncScheduler().runDelayed(plugin, scheduledTask -> task.run(), delayMs, TimeUnit.MILLISECONDS);
    }
}
