/*
 * Wraps one Mute for Bukkit listeners. The cancelled flag starts false and keeps whatever value
 * the last listener set.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Mute;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the mute is stored; a listener that cancels it stops the mute.
 */
public class AlteLorMuteEvent extends Event implements Cancellable {

    /**
     * One list for the whole class. Bukkit finds listeners through the static getHandlerList(),
     * which must return the same list that getHandlers() gives.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Mute mute;
    private boolean cancelled;

    public AlteLorMuteEvent(Mute mute) {
        this.mute = mute;
    }

    public Mute getMute() { return mute; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
