// Part of the srnkSMP stand-in server (stand-in for the Bukkit/Folia server's scheduled tasks): one task on the tick loop.
package dev.lz1.standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A task due on a tick, repeating every period ticks if period is above 0. Public so reflection can cancel it. */
public final class StandInTask implements BukkitTask, ScheduledTask {
    final int id;
    final Plugin owner;
    final Consumer<StandInTask> body;
    final long period;
    long nextRun;
    private boolean cancelled;

    StandInTask(int id, Plugin owner, Consumer<StandInTask> body, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
