// Stand-in for the Folia server API's AsyncScheduler, for the srnkSMP stand-in server: only the members srnkSMP calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks off the regions; on the stand-in they run on the server's ticks, 50 ms to a tick. */
public interface AsyncScheduler {
    /** Runs on the next tick. */
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);
}
