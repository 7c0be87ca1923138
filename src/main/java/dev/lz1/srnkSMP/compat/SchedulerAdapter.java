package dev.lz1.srnkSMP.compat;

import org.bukkit.plugin.Plugin;

/**
 * Unified scheduler API that works across Bukkit/Spigot/Paper and Folia.
 * Automatically detects the server platform and uses the appropriate scheduler.
 * 
 */
public interface SchedulerAdapter {
    
    /**
     * Schedule a delayed task.
     * 
     * @param plugin The plugin instance
     * @param task The task to run
     * @param delayTicks Delay in ticks
     */
    void scheduleDelayedTask(Plugin plugin, Runnable task, long delayTicks);
    
    /**
     * Schedule a repeating task.
     * 
     * @param plugin The plugin instance
     * @param task The task to run
     * @param delayTicks Initial delay in ticks
     * @param periodTicks Period between executions in ticks
     */
    void scheduleRepeatingTask(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
    
    /**
     * Schedule an async task.
     * 
     * @param plugin The plugin instance
     * @param task The task to run
     */
    void scheduleAsyncTask(Plugin plugin, Runnable task);
    
    /**
     * Schedule an async delayed task.
     * 
     * @param plugin The plugin instance
     * @param task The task to run
     * @param delayTicks Delay in ticks (10 ticks = 0.5 seconds)
     */
    void scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delayTicks);
    
    /**
     * Create an instance of the appropriate scheduler adapter based on detected platform.
     * 
     * @return SchedulerAdapter instance
     */
    static SchedulerAdapter create() {
        // Only Folia gets its own adapter. Paper and Spigot both fall through to the Bukkit
        // scheduler. Each call returns a fresh instance, and the cached platform check keeps
        // repeated calls consistent.
        if (ServerPlatform.isFolia()) {
            // This adapter raises sync delays of 0 to 1 tick, so timing can shift by one tick
            // compared with Bukkit.
            return new FoliaSchedulerAdapter();
        } else {
            return new BukkitSchedulerAdapter();
        }
    }
}
