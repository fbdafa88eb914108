/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    String getName();
}
