// Stand-in for the game server: loads one plug-in jar and runs it from console lines, at 20 ticks a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	private final Player console = new Player("CONSOLE");
	private final Map<String, Player> players = new LinkedHashMap<>();
	private JavaPlugin plugin;
	private Set<String> commands;

	public Server() {
		Bukkit.server = this;
		console.permissions.add("*");
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Server.class.getClassLoader());
		thread.submit(() -> server.load(loader)).get();
		thread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (boolean running = true; running;) {
			String line = Objects.requireNonNullElse(in.readLine(), "stop");
			running = thread.submit(() -> server.handle(line)).get();
		}
		thread.shutdown();
	}

	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = ((Map<String, Object>) yml.get("commands")).keySet();
		plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new FileConfiguration(new File("plugins/" + yml.get("name"), "config.yml"), loader.getResourceAsStream("config.yml")));
		plugin.onEnable();
		return plugin;
	}

	// The first word and the count of words pick what a console line does; false once it was stop.
	public boolean handle(String line) throws ReflectiveOperationException {
		String[] words = line.split(" ", 3);
		switch (words[0] + words.length) {
			case "stop1" -> {
				plugin.onDisable();
				return false;
			}
			case "op2" -> player(words[1]).permissions.add("*");
			case "perm3" -> player(words[1]).permissions.add(words[2]);
			case "as3" -> {
				pluginManager.callEvent(new PlayerCommandPreprocessEvent(player(words[1]), words[2]));
				// The command always runs after the event, as this stub's event cannot be
				// cancelled; Bukkit skips a command whose preprocess event a listener cancelled.
				dispatchCommand(player(words[1]), words[2].substring(1));
			}
			case "kick3" -> {
				pluginManager.callEvent(new PlayerKickEvent(player(words[1]), words[2]));
				// The player is always removed, while Bukkit keeps one whose kick event was
				// cancelled.
				players.remove(words[1]);
			}
			default -> dispatchCommand(console, line);
		}
		return true;
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, Player::new);
	}

	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		String name = words[0].toLowerCase();
		if (!commands.contains(name)) {
			sender.sendMessage("Unknown command: " + name);
			return false;
		}
		if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage("Usage: /" + name);
		return true;
	}

	void broadcast(String message) {
		// Every player gets the message here; Bukkit's broadcastMessage reaches only holders of
		// bukkit.broadcast.user.
		players.values().forEach(player -> player.sendMessage(message));
		console.sendMessage(message);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}
}
