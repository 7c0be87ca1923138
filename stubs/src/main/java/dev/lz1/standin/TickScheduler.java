// Part of the srnkSMP stand-in server (stand-in for the Bukkit scheduler and Folia's global and async schedulers): runs tasks on the host's ticks.
package dev.lz1.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * All tasks, synchronous or not, run on the host's thread on the tick they are due, in the order
 * they fall due and then were scheduled. A delay below 1 means the next tick; a period below 1
 * means every tick.
 */
final class TickScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private static final long MILLIS_PER_TICK = 50;

    private final Logger logger;
    private final List<StandInTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    TickScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Runs one tick: every task due now. */
    void tick() {
        currentTick++;
        List<StandInTask> due = new ArrayList<>();
        for (StandInTask task : tasks) {
            if (task.nextRun <= currentTick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((StandInTask task) -> task.nextRun).thenComparingInt(task -> task.id));
        for (StandInTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (Throwable thrown) {
                logger.log(Level.WARNING, "Task #" + task.id + " of " + task.owner.getName() + " threw an exception", thrown);
            }
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(StandInTask::isCancelled);
    }

    /** Stops every task of the plugin. */
    void cancelTasks(Plugin plugin) {
        for (StandInTask task : tasks) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
        tasks.removeIf(StandInTask::isCancelled);
    }

    /** A task running body after delay ticks, then every period ticks if repeating. */
    StandInTask schedule(Plugin plugin, Consumer<StandInTask> body, long delay, long period, boolean repeating) {
        StandInTask task = new StandInTask(nextId++, plugin, body, currentTick + Math.max(1, delay),
                repeating ? Math.max(1, period) : 0);
        tasks.add(task);
        return task;
    }

    /** The scheduler of tasks that follow the player: while it is offline, a due task runs retired instead and ends. */
    EntityScheduler forEntity(Player player) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return schedule(plugin, following(task, retired), delayTicks, 0, false);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                                long initialDelayTicks, long periodTicks) {
                return schedule(plugin, following(task, retired), initialDelayTicks, periodTicks, true);
            }

            private Consumer<StandInTask> following(Consumer<ScheduledTask> task, Runnable retired) {
                return self -> {
                    if (player.isOnline()) {
                        task.accept(self);
                    } else {
                        self.cancel();
                        if (retired != null) {
                            retired.run();
                        }
                    }
                };
            }
        };
    }

    // Bukkit scheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, self -> task.run(), delayTicks, 0, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return schedule(plugin, self -> task.run(), delayTicks, periodTicks, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        return runTaskLater(plugin, task, delayTicks);
    }

    // Folia global region scheduler

    @Override
    public void execute(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task::accept, delayTicks, 0, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task::accept, initialDelayTicks, periodTicks, true);
    }

    // Folia async scheduler

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, 0, 0, false);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        long ticks = (unit.toMillis(delay) + MILLIS_PER_TICK - 1) / MILLIS_PER_TICK;
        return schedule(plugin, task::accept, ticks, 0, false);
    }
}
