/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
