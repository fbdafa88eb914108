/* Stand-in for Vault's chat API (not served by any registry we reach): only what AlteLor calls. */
package net.milkbowl.vault.chat;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A chat provider (prefixes and suffixes), registered as a service by a permissions plugin. */
public abstract class Chat {

    public abstract String getPlayerPrefix(String world, OfflinePlayer player);

    public abstract String getPlayerSuffix(String world, OfflinePlayer player);

    public String getPlayerPrefix(Player player) { return getPlayerPrefix(null, player); }

    public String getPlayerSuffix(Player player) { return getPlayerSuffix(null, player); }
}
