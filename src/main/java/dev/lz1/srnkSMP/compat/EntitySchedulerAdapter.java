package dev.lz1.srnkSMP.compat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Adapter for entity-based scheduling.
 * Entity schedulers in Folia ensure tasks run on the correct region thread.
 * 
 */
public class EntitySchedulerAdapter {
    
    /**
     * Read once in the constructor; ServerPlatform caches its answer, so every call takes the same
     * branch.
     */
    private final boolean isFolia;
    
    public EntitySchedulerAdapter() {
        this.isFolia = ServerPlatform.isFolia();
    }
    
    /**
     * Schedule a task that runs on the thread that owns the given entity.
     * 
     * @param plugin The plugin instance
     * @param player The player
     * @param task The task to run
     */
    public void runOnEntity(Plugin plugin, org.bukkit.entity.Player player, Runnable task) {
        if (isFolia) {
            // Passing null as the retired callback means no fallback runs if the player is removed
            // before the task fires.
            player.getScheduler().run(plugin, scheduledTask -> task.run(), null);
        } else {
            // On Bukkit/Paper, just use the main thread scheduler
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
    
    /**
     * Schedule a delayed task that runs on the thread that owns the given entity.
     * 
     * @param plugin The plugin instance
     * @param player The player
     * @param task The task to run
     * @param delayTicks Delay in ticks
     */
    public void runDelayed(Plugin plugin, org.bukkit.entity.Player player, Runnable task, long delayTicks) {
        if (isFolia) {
            // Folia requires delay >= 1
            long actualDelay = Math.max(1L, delayTicks);
            // A delayTicks of 0 becomes 1 here, so on Folia the task runs one tick later than the
            // same call on Bukkit.
            player.getScheduler().runDelayed(plugin, scheduledTask -> task.run(), null, actualDelay);
        } else {
            // On Bukkit/Paper, use standard scheduler (allows 0 delay)
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }
    
    /**
     * Schedule a repeating task that runs on the thread that owns the given entity.
     * 
     * @param plugin The plugin instance
     * @param player The player
     * @param task The task to run
     * @param delayTicks Initial delay in ticks
     * @param periodTicks Period between executions in ticks
     * @return A task object that can be cancelled
     */
    public Object runRepeating(Plugin plugin, org.bukkit.entity.Player player, Runnable task, 
                               long delayTicks, long periodTicks) {
        // The returned Object is a Folia ScheduledTask or a BukkitTask depending on the platform,
        // so callers must check its type before cancelling.
        if (isFolia) {
            // Folia requires delay >= 1
            long actualDelay = Math.max(1L, delayTicks);
            return player.getScheduler().runAtFixedRate(plugin, scheduledTask -> task.run(), 
                                                         null, actualDelay, periodTicks);
        } else {
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
    }
    
    /**
     * Teleport a player in a Folia-compatible way.
     * On Folia, this uses teleportAsync.
     * 
     * @param plugin The plugin instance
     * @param player The player to teleport
     * @param location The target location
     * @param callback Optional callback to run after teleport (on player's thread)
     */
    public void teleportPlayer(Plugin plugin, org.bukkit.entity.Player player, 
                               org.bukkit.Location location, Runnable callback) {
        if (isFolia) {
            player.teleportAsync(location).thenAccept(result -> {
                // If the teleport succeeds and callback is null, neither branch runs. On failure
                // the callback is skipped and only a warning is logged.
                if (result && callback != null) {
                    // Run callback on player's thread
                    player.getScheduler().run(plugin, scheduledTask -> callback.run(), null);
                } else if (!result) {
                    plugin.getLogger().warning("Failed to teleport player " + player.getName() + " to " + location);
                }
            });
        } else {
            // Bukkit/Paper - just teleport normally
            Bukkit.getScheduler().runTask(plugin, () -> {
                // On Bukkit the callback runs straight after teleport regardless of its boolean
                // result. Folia runs it only on success.
                player.teleport(location);
                if (callback != null) {
                    callback.run();
                }
            });
        }
    }
    
    /**
     * Create an instance.
     */
    public static EntitySchedulerAdapter create() {
        // Each call builds a new adapter, but the platform lookup inside is cached.
        return new EntitySchedulerAdapter();
    }
}
