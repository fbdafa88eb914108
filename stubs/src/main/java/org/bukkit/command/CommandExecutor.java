/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
