/*
 * Connects the core's EventDispatcher to Bukkit. Each fire method builds the matching AlteLor
 * event and passes it synchronously through the plugin manager. For bans, kicks, mutes and
 * warnings it then reports whether a listener cancelled it. Unban and unmute are notifications and
 * return nothing. For bans and kicks that no listener cancelled, disconnectAutoPunished removes
 * the online target, but only when the punishment carries the auto-warn template.
 */
package net.altelor.bukkit.event;

import net.altelor.core.api.EventDispatcher;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

import net.altelor.bukkit.compat.VersionAdapter;
import net.altelor.core.AlteLorCore;
import net.altelor.core.config.MessageManager;
import net.altelor.core.model.Punishment;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BukkitEventDispatcher implements EventDispatcher {

    @Override
    public boolean fireBan(Ban ban) {
        AlteLorBanEvent event = new AlteLorBanEvent(ban);
        Bukkit.getPluginManager().callEvent(event);
        // The disconnect happens only after listeners have had their chance, so a cancelled ban
        // leaves the player online.
        if (!event.isCancelled()) disconnectAutoPunished(ban, "ban.kick-message");
        // True means a listener cancelled the event, not that the ban went ahead.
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
        // Mutes never disconnect anyone; chat blocking is handled by the chat listener instead.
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
        if (!event.isCancelled()) disconnectAutoPunished(kick, "kick.kick-message");
        return event.isCancelled();
    }

    @Override
    public boolean fireWarn(Warning warning) {
        AlteLorWarnEvent event = new AlteLorWarnEvent(warning);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /**
     * Automatic kicks and bans from warnings.auto-punish (template "auto-warn") come from no
     * command that could disconnect the target, so the online target is disconnected here.
     */
    private void disconnectAutoPunished(Punishment p, String messageKey) {
        // Punishments from other templates are skipped, as is a null UUID, which gives nothing to
        // look up.
        if (!"auto-warn".equals(p.getTemplate()) || p.getUUID() == null) return;
        Player online = Bukkit.getPlayer(p.getUUID());
        if (online == null) return;
        MessageManager msg = AlteLorCore.getInstance().getMessageManager();
        // The {appeal-url} placeholder is filled after formatPunishment, the same way the login
        // ban screen fills it.
        VersionAdapter.kick(online, msg.formatPunishment(messageKey, p).replace("{appeal-url}", msg.get("appeal-url")));
    }
}
