// Stand-in for the game server's API: repeating tasks, run as the server advances its ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Task> tasks = new ArrayList<>();
	private long tick;

	private record Task(Runnable run, long first, long period) {
	}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
		tasks.add(new Task(run, tick + delay, period));
		return tasks.size();
	}

	public void tick() {
		tick++;
		for (Task task : tasks)
			if (tick >= task.first && (tick - task.first) % task.period == 0)
				task.run.run();
	}
}
