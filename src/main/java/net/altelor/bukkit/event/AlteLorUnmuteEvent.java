/*
 * Bukkit event carrying a lifted Mute. BukkitEventDispatcher.fireUnmute raises it as a
 * notification only, so it offers listeners no way to cancel.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Mute;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AlteLorUnmuteEvent extends Event {

    /**
     * Bukkit finds handlers through the static getHandlerList, so both accessors must return this
     * single list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mute mute;

    public AlteLorUnmuteEvent(Mute mute) {
        this.mute = mute;
    }

    public Mute getMute() { return mute; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
