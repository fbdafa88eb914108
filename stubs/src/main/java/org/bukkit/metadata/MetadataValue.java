/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.metadata;

public interface MetadataValue {
    String asString();
}
