/* Stand-in for Paper's BukkitTask: a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask also offers getTaskId, getOwner and isSync; this one does not.
 */
public final class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final boolean sync;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, boolean sync, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
