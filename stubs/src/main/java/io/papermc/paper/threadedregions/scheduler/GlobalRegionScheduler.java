// Stand-in for the Folia server API's GlobalRegionScheduler, for the srnkSMP stand-in server: only the members srnkSMP calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks that belong to no region on the server's ticks. */
public interface GlobalRegionScheduler {
    /** Runs on the next tick. */
    void execute(Plugin plugin, Runnable task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
