/*
 * Stand-in for Paper's scheduler: one main thread that ticks 20 times a second and runs the sync
 * tasks that are due, and a pool of other threads for async tasks. Timers count in ticks.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, where BukkitScheduler is an interface the server implements, this is a concrete
 * class that owns its own main thread and async thread pool.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private long tick;
    /** Ticks still to run at once, without waiting 50 ms each. */
    private long skipping;

    public void start() {
        main.setDaemon(true);
        main.start();
    }

    public void stop() {
        running = false;
        if (Thread.currentThread() != main) {
            try {
                main.join(5000);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, -1);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    /** Cancels every task of a plugin, as the server does when it disables the plugin. */
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> {
                if (task.owner == plugin) {
                    task.cancel();
                }
                return task.owner == plugin;
            });
        }
    }

    /** Runs a task on the main thread and waits for it, as the console does with each line. */
    public void callSync(Runnable task) {
        if (isPrimaryThread()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        add(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable error) {
                done.completeExceptionally(error);
            }
        }, true, 0, -1);
        done.join();
    }

    /** Lets the given number of ticks pass at once, as if that much server time went by. */
    public void skipTicks(long ticks) {
        synchronized (tasks) {
            skipping += ticks;
        }
    }

    private BukkitTask add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        // A disabled plugin gets an IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException; a null plugin, which Bukkit rejects, is allowed and is how
        // callSync schedules its unowned tasks.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        }
        synchronized (tasks) {
            BukkitTask scheduled = new BukkitTask(plugin, task, sync, tick + Math.max(1, delay), period);
            tasks.add(scheduled);
            return scheduled;
        }
    }

    private void loop() {
        while (running) {
            long started = System.nanoTime();
            boolean skip;
            List<BukkitTask> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                skip = skipping > 0;
                if (skip) {
                    skipping--;
                }
                for (BukkitTask task : new ArrayList<>(tasks)) {
                    if (task.isCancelled()) {
                        tasks.remove(task);
                    } else if (task.nextTick <= tick) {
                        due.add(task);
                        if (task.period > 0) {
                            task.nextTick = tick + task.period;
                        } else {
                            tasks.remove(task);
                        }
                    }
                }
            }
            for (BukkitTask task : due) {
                if (task.sync) {
                    run(task);
                } else {
                    async.execute(() -> run(task));
                }
            }
            long sleep = 50 - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
            if (!skip && sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException error) {
                    return;
                }
            }
        }
    }

    private static void run(BukkitTask task) {
        if (task.isCancelled()) {
            return;
        }
        try {
            task.task.run();
        } catch (Throwable error) {
            Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", error);
        }
    }
}
