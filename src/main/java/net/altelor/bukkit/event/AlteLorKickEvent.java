/*
 * Wraps one Kick for Bukkit listeners. The cancelled flag starts false and keeps whatever value
 * the last listener set.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Kick;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the kick is stored; a listener that cancels it stops the kick.
 */
public class AlteLorKickEvent extends Event implements Cancellable {

    /**
     * One list for the whole class. Bukkit finds listeners through the static getHandlerList(),
     * which must return the same list that getHandlers() gives.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Kick kick;
    private boolean cancelled;

    public AlteLorKickEvent(Kick kick) {
        this.kick = kick;
    }

    public Kick getKick() { return kick; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
