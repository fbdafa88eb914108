/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
}
