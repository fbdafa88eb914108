/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Player extends OfflinePlayer, Metadatable, CommandSender {
    InetSocketAddress getAddress();
    void kickPlayer(String message);
}
