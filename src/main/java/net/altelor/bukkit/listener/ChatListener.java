/*
 * Enforces active mutes by cancelling chat messages and some commands. Both handlers find the mute
 * the same way: first by UUID, then, if general.ip-muting is on, by the player's cleaned IP. Both
 * then send the mute.chat-blocked message line by line. Chat is always blocked while muted, but a
 * command is blocked only when it appears under mute.blocked-commands.
 */
package net.altelor.bukkit.listener;

import java.net.InetSocketAddress;
import java.util.List;

import net.altelor.core.AlteLorCore;
import net.altelor.core.api.MuteManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.model.Mute;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.IPUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class ChatListener implements Listener {

    // ── Chat mute ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // With no core instance, the event passes through untouched.
        AlteLorCore core = AlteLorCore.getInstance();
        if (core == null) return;

        Player player = event.getPlayer();
        MuteManager mutes = core.getMuteManager();
        Mute mute = mutes.getActiveMute(player.getUniqueId());

        // The IP lookup runs only when no UUID mute exists. The setting defaults to true when the
        // key is missing.
        if (mute == null && core.getConfigManager().getBoolean("general.ip-muting", true)) {
            InetSocketAddress addr = player.getAddress();
            // An unresolved or missing address skips the IP check, so only a UUID mute can apply.
            if (addr != null && addr.getAddress() != null) {
                mute = mutes.getActiveIPMute(IPUtil.cleanIP(addr.getAddress().getHostAddress()));
            }
        }

        if (mute == null) return;

        // Running at LOWEST priority means this cancellation happens before handlers at higher
        // priorities run.
        event.setCancelled(true);
        MessageManager msg = core.getMessageManager();
        String blocked = msg.formatPunishment("mute.chat-blocked", mute);
        // The formatted message may hold several lines. Each one is colour-translated and sent on
        // its own.
        for (String line : blocked.split("\n")) {
            player.sendMessage(ColorUtil.translate(line));
        }
    }

    // ── Muted command blocking (listed commands only) ─────────────────────────

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        AlteLorCore core = AlteLorCore.getInstance();
        if (core == null) return;

        Player player = event.getPlayer();
        MuteManager mutes = core.getMuteManager();
        Mute mute = mutes.getActiveMute(player.getUniqueId());

        // This is the same lookup as in onChat, so a player muted only by IP is covered here too.
        if (mute == null && core.getConfigManager().getBoolean("general.ip-muting", true)) {
            InetSocketAddress addr = player.getAddress();
            if (addr != null && addr.getAddress() != null) {
                mute = mutes.getActiveIPMute(IPUtil.cleanIP(addr.getAddress().getHostAddress()));
            }
        }

        if (mute == null) return;

        // Takes the first word, lower-cased, and then drops its slash. For example, "/MSG Bob hi"
        // becomes "msg".
        String cmd = event.getMessage().toLowerCase().split(" ")[0];
        if (cmd.startsWith("/")) cmd = cmd.substring(1);

        List<String> blockedCmds = core.getConfigManager().getStringList("mute.blocked-commands");
        boolean isBlocked = false;
        for (String entry : blockedCmds) {
            // Matching is exact and ignores case. An entry written as "/msg" never matches,
            // because cmd has already lost its slash.
            if (cmd.equals(entry.toLowerCase())) { isBlocked = true; break; }
        }

        // Unlisted commands still run while the player is muted.
        if (isBlocked) {
            event.setCancelled(true);
            MessageManager msg = core.getMessageManager();
            String blocked = msg.formatPunishment("mute.chat-blocked", mute);
            for (String line : blocked.split("\n")) {
                player.sendMessage(ColorUtil.translate(line));
            }
        }
    }
}
