/*
 * Static entry points that forward each call to the matching manager of the running AlteLorCore
 * singleton, filling in fixed values for parameters the managers take but the API hides. Every
 * call looks its manager up again through getInstance, so nothing is cached across a shutdown and
 * new startup. A call made while the core is not running fails with a NullPointerException.
 */
package net.altelor.core.api;

import java.util.List;
import java.util.UUID;

import net.altelor.core.AlteLorCore;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Punishment;
import net.altelor.core.model.Warning;

/**
 * Static facade for third-party plugins to interact with AlteLor.
 *
 * <pre>{@code
 * // In your plugin's onEnable():
 * Ban ban = AlteLorAPI.ban(uuid, "Player", "203.0.113.4", "Cheating", "MyPlugin", null, null, -1L);
 * }</pre>
 *
 * All methods require AlteLor to be enabled.
 */
public final class AlteLorAPI {

    /**
     * Resolved on each call rather than stored, so after a shutdown and new startup the API uses
     * the new core's managers.
     */
    private static BanManager    bans()    { return AlteLorCore.getInstance().getBanManager(); }
    private static MuteManager   mutes()   { return AlteLorCore.getInstance().getMuteManager(); }
    private static WarnManager   warns()   { return AlteLorCore.getInstance().getWarnManager(); }
    private static KickManager   kicks()   { return AlteLorCore.getInstance().getKickManager(); }
    private static PlayerManager players() { return AlteLorCore.getInstance().getPlayerManager(); }

    // ── Bans ─────────────────────────────────────────────────────────────────

    public static boolean isBanned(UUID uuid)              { return bans().isBanned(uuid); }
    public static boolean isIPBanned(String ip)            { return bans().isIPBanned(ip); }
    public static Ban  getActiveBan(UUID uuid)             { return bans().getActiveBan(uuid); }
    public static Ban  getActiveIPBan(String ip)           { return bans().getActiveIPBan(ip); }
    /**
     * page is passed on unchanged, and the page size comes from general.page-size inside
     * BanManager.
     */
    public static List<Ban> getActiveBans(int page)        { return bans().getActiveBans(page); }
    public static List<Ban> getBanHistory(UUID uuid)       { return bans().getBanHistory(uuid); }

    /**
     * Always unsilenced and without a template. Returns null when the player already has an active
     * ban, a dispatcher cancels the ban, or the database call fails, so callers cannot tell these
     * cases apart.
     */
    public static Ban ban(UUID target, String name, String ip, String reason,
                          String operator, UUID opUUID, String server, long duration) {
        return bans().ban(target, name, ip, reason, operator, opUUID, server, duration, false, null);
    }
    /**
     * Records no removal reason. Returns false when there is no active ban or the database call
     * fails.
     */
    public static boolean unban(UUID target, String by, UUID byUUID) {
        return bans().unban(target, by, byUUID, null);
    }

    // ── Mutes ────────────────────────────────────────────────────────────────

    public static boolean isMuted(UUID uuid)               { return mutes().isMuted(uuid); }
    public static Mute  getActiveMute(UUID uuid)           { return mutes().getActiveMute(uuid); }
    public static List<Mute> getMuteHistory(UUID uuid)     { return mutes().getMuteHistory(uuid); }

    /**
     * Like ban, forwards with silent set to false and no template.
     */
    public static Mute mute(UUID target, String name, String ip, String reason,
                            String operator, UUID opUUID, String server, long duration) {
        return mutes().mute(target, name, ip, reason, operator, opUUID, server, duration, false, null);
    }
    /**
     * Forwards with no removal reason.
     */
    public static boolean unmute(UUID target, String by, UUID byUUID) {
        return mutes().unmute(target, by, byUUID, null);
    }

    // ── Warnings ─────────────────────────────────────────────────────────────

    public static int getActiveWarningCount(UUID uuid)         { return warns().countActiveWarnings(uuid); }
    public static List<Warning> getActiveWarnings(UUID uuid)   { return warns().getActiveWarnings(uuid); }
    /**
     * Passes -1L as the duration and false for silent, so API callers cannot choose either.
     */
    public static Warning warn(UUID target, String name, String ip, String reason,
                               String operator, UUID opUUID, String server) {
        return warns().warn(target, name, ip, reason, operator, opUUID, server, -1L, false);
    }

    // ── Players ──────────────────────────────────────────────────────────────

    public static FluxPlayer      getPlayer(UUID uuid)          { return players().getPlayer(uuid); }
    public static FluxPlayer      getPlayerByName(String name)  { return players().getPlayerByName(name); }
    public static List<FluxPlayer> getAlts(String ip)           { return players().getAlts(ip); }
    /**
     * p is forwarded as the page number to PlayerManager.getHistory.
     */
    public static List<Punishment> getHistory(UUID uuid, int p) { return players().getHistory(uuid, p); }
}
