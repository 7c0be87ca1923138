// Stand-in for the Folia server API's ScheduledTask, for the srnkSMP stand-in server: only the members srnkSMP calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /** Stops the task; a run already under way finishes. */
    void cancel();

    boolean isCancelled();
}
