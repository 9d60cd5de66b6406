// Stand-in for the game server's API: a player, or the console, with the permissions it was given.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final UUID id;
	public final Set<String> permissions = new HashSet<>();

	public Player(String name) {
		this.name = name;
		this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return id;
	}

	public boolean hasPermission(String node) {
		return permissions.contains(node) || permissions.contains("*");
	}

	public void sendMessage(String message) {
		System.out.println("[to " + name + "] " + message);
	}
}
