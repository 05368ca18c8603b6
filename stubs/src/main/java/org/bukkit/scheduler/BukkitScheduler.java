// Stand-in for the Paper API's BukkitScheduler: tasks wait for the server's next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<Runnable> pending = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        pending.add(task);
    }

    // Runs the tasks due at this tick; those they schedule wait for the next one.
    public void tick() {
        List<Runnable> due = new ArrayList<>(pending);
        pending.clear();
        due.forEach(Runnable::run);
    }
}
