/*
 * Wraps one Ban for Bukkit listeners. The cancelled flag starts false and keeps whatever value the
 * last listener set.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Ban;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before the ban is stored; a listener that cancels it stops the ban.
 */
public class AlteLorBanEvent extends Event implements Cancellable {

    /**
     * One list for the whole class. Bukkit finds listeners through the static getHandlerList(),
     * which must return the same list as getHandlers().
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Ban ban;
    private boolean cancelled;

    public AlteLorBanEvent(Ban ban) {
        this.ban = ban;
    }

    public Ban getBan() { return ban; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
