/*
 * Wraps one Warning for Bukkit listeners. The cancelled flag starts false and keeps whatever value
 * the last listener set on it.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Warning;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the warning is stored; a listener that cancels it stops the warning.
 */
public class AlteLorWarnEvent extends Event implements Cancellable {

    /**
     * One list for the whole class. Bukkit finds listeners through the static getHandlerList(),
     * which must return the same list that getHandlers() gives.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Warning warning;
    private boolean cancelled;

    public AlteLorWarnEvent(Warning warning) {
        this.warning = warning;
    }

    public Warning getWarning() { return warning; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
