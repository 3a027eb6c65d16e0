/*
 * Stand-in for Paper's scheduler. Ticks pass only when tick(n) is called: a delayed task runs on
 * the calling thread once its tick comes, a timer task marked async is handed to the async pool at
 * each period. Async tasks run on a pool of daemon threads, and awaitAsync waits until none is
 * left, including tasks that running ones schedule.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task {
        private final JavaPlugin plugin;
        private final Runnable work;
        private final long period;
        private final boolean async;
        private long due;

        private Task(JavaPlugin plugin, Runnable work, long due, long period, boolean async) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
            this.async = async;
        }
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Future<?>> pending = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(plugin, task, tick + delay, 0, false));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + delay, period, true));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        pending.add(pool.submit(task));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** Advances the server by the given number of ticks, running what falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due > tick) {
                    continue;
                }
                if (task.async) {
                    runTaskAsynchronously(task.plugin, task.work);
                } else {
                    task.work.run();
                }
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /** Waits for every async task, and those they schedule, to finish; their failures are thrown here. */
    public void awaitAsync() {
        Future<?> next;
        while ((next = pending.poll()) != null) {
            try {
                next.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException("Async task failed", e);
            }
        }
    }
}
