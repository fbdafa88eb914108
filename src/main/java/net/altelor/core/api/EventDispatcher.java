package net.altelor.core.api;

import net.altelor.core.model.Ban;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

/**
 * Allows platform plugins to dispatch their own events for punishments.
 */
public interface EventDispatcher {
    /** Returns true if the operation should be cancelled. */
    boolean fireBan(Ban ban);
    /**
     * Fired after the ban is removed. It returns nothing, so it cannot cancel.
     */
    void fireUnban(Ban ban);
    boolean fireMute(Mute mute);
    void fireUnmute(Mute mute);
    boolean fireKick(Kick kick);
    boolean fireWarn(Warning warning);
}
