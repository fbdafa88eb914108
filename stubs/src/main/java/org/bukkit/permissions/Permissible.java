/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String permission);
}
