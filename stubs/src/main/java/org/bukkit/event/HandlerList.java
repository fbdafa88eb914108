/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.event;

/** Marks an event type; the stand-in PluginManager keeps the registered handlers itself. */
public class HandlerList {
}
