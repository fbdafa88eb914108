package net.altelor.bukkit.event;

import net.altelor.core.api.EventDispatcher;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

import org.bukkit.Bukkit;

/**
 * Bridges core punishment actions to the Bukkit event bus. For the cancellable actions, a true
 * result means some listener cancelled the event.
 */
public class BukkitEventDispatcher implements EventDispatcher {

    @Override
    public boolean fireBan(Ban ban) {
        AlteLorBanEvent event = new AlteLorBanEvent(ban);
        // callEvent runs every listener before it returns, so the cancel flag read next already
        // reflects all handlers.
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Override
    public void fireUnban(Ban ban) {
        Bukkit.getPluginManager().callEvent(new AlteLorUnbanEvent(ban));
    }

    @Override
    public boolean fireMute(Mute mute) {
        AlteLorMuteEvent event = new AlteLorMuteEvent(mute);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Override
    public void fireUnmute(Mute mute) {
        Bukkit.getPluginManager().callEvent(new AlteLorUnmuteEvent(mute));
    }

    @Override
    public boolean fireKick(Kick kick) {
        AlteLorKickEvent event = new AlteLorKickEvent(kick);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    @Override
    public boolean fireWarn(Warning warning) {
        AlteLorWarnEvent event = new AlteLorWarnEvent(warning);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
