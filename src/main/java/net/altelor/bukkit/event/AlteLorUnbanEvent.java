/*
 * Bukkit event carrying a lifted Ban. BukkitEventDispatcher.fireUnban raises it after the fact, so
 * it has no cancel state and listeners can only observe it.
 */
package net.altelor.bukkit.event;

import net.altelor.core.model.Ban;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AlteLorUnbanEvent extends Event {

    /**
     * Bukkit reaches this list through the static getHandlerList, which must return the same
     * object as getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Ban ban;

    public AlteLorUnbanEvent(Ban ban) {
        this.ban = ban;
    }

    public Ban getBan() { return ban; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
