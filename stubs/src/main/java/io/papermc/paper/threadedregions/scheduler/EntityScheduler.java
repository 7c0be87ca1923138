// Stand-in for the Folia server API's EntityScheduler, for the srnkSMP stand-in server: only the members srnkSMP calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks for one entity on the server's ticks. If the entity has left when a task is due,
 * the retired callback (when not null) runs instead and the task ends.
 */
public interface EntityScheduler {
    /** Runs on the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);
}
