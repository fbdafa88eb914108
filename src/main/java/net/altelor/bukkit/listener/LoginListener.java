/*
 * Checks bans at the asynchronous pre-login stage, before the player enters the world. The handler
 * first resolves the player's IP, preferring ProtectCord's real address through resolveRealIP. It
 * saves the name and IP through PlayerManager before any ban check, so banned players' records are
 * still updated. It then looks for a UUID ban, and if there is none and general.ip-banning is on,
 * an IP ban on the resolved address. A ban refuses the login with the formatted ban.kick-message.
 */
package net.altelor.bukkit.listener;

import java.net.InetAddress;
import java.util.UUID;

import net.altelor.bukkit.AlteLorBukkit;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.BanManager;
import net.altelor.core.api.PlayerManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.model.Ban;
import net.altelor.core.util.ColorUtil;
import net.altelor.core.util.IPUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class LoginListener implements Listener {

    /**
     * Kept only to reach the ProtectCord hook.
     */
    private final AlteLorBukkit plugin;

    public LoginListener(AlteLorBukkit plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        AlteLorCore core = AlteLorCore.getInstance();
        if (core == null) return;

        BanManager    banManager    = core.getBanManager();
        PlayerManager playerManager = core.getPlayerManager();
        MessageManager messages     = core.getMessageManager();

        UUID   uuid = event.getUniqueId();
        String name = event.getName();

        // Determine real IP (with ProtectCord if available)
        InetAddress addr = event.getAddress();
        String rawIP     = addr != null ? addr.getHostAddress() : "0.0.0.0";
        String ip        = resolveRealIP(uuid, rawIP);

        // Save/update player record
        playerManager.savePlayer(uuid, name, ip);

        // Check UUID ban first
        Ban ban = banManager.getActiveBan(uuid);

        // If no UUID ban, check IP ban
        if (ban == null && core.getConfigManager().getBoolean("general.ip-banning", true)) {
            // Uses the resolved IP, so IP bans match against the ProtectCord address when the hook
            // returns one.
            ban = banManager.getActiveIPBan(ip);
        }

        if (ban != null) {
            // Build kick message
            String kickMsg = messages.formatPunishment("ban.kick-message", ban);
            // Replace appeal URL placeholder if present
            kickMsg = kickMsg.replace("{appeal-url}", messages.get("appeal-url"));
            // Placeholders are replaced before colour translation, so colour codes inside the
            // appeal URL are translated too.
            String translatedKickMsg = ColorUtil.translate(kickMsg);

            // KICK_BANNED refuses the connection with the translated message. Without a ban, the
            // event's result is left unchanged.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, translatedKickMsg);
        }
    }

    /**
     * Uses ProtectCord to get the real IP if available, otherwise falls back to the socket address.
     */
    private String resolveRealIP(UUID uuid, String rawIP) {
        // The hook may be absent or may return null. In either case the socket address is used,
        // and it is cleaned by IPUtil just like a real address.
        if (plugin.getProtectCordHook() != null) {
            String real = plugin.getProtectCordHook().getRealIP(uuid);
            if (real != null) return IPUtil.cleanIP(real);
        }
        return IPUtil.cleanIP(rawIP);
    }
}
