/*
 * Declares the storage operations for players, bans, mutes, kicks, warnings, appeals and combined
 * history. Insert methods return an int id, which the importers pass straight back to removeBan,
 * removeMute or removeWarning when an imported record is no longer active, using only ids above
 * zero. Listing methods that take page and pageSize come with a matching count method so callers
 * can size their pages. Every data method declares throws Exception, leaving callers to catch
 * failures per call.
 */
package net.altelor.core.database;

import java.util.List;
import java.util.UUID;

import net.altelor.core.model.Appeal;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Punishment;
import net.altelor.core.model.Warning;

/**
 * Core database contract.
 */
public interface Database {

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    void connect() throws Exception;
    /**
     * Declares no checked exception, unlike connect and every data method, so it can be called
     * from cleanup code without a try block.
     */
    void disconnect();
    void applyMigrations() throws Exception;

    // ── Player ────────────────────────────────────────────────────────────────
    void savePlayer(FluxPlayer player) throws Exception;
    FluxPlayer getPlayer(UUID uuid) throws Exception;
    FluxPlayer getPlayerByName(String name) throws Exception;
    List<FluxPlayer> getAlts(String ip) throws Exception;

    // ── Bans ──────────────────────────────────────────────────────────────────
    int insertBan(Ban ban) throws Exception;
    /**
     * Importers call this with reason "expired" and null for both removedBy and removedByName, so
     * an implementation has to accept nulls there.
     */
    void removeBan(int id, String reason, UUID removedBy, String removedByName) throws Exception;
    Ban getBanById(int id) throws Exception;
    Ban getActiveBan(UUID uuid) throws Exception;
    /** Returns an active IP-ban for this IP address, or null. */
    Ban getActiveIPBan(String ip) throws Exception;
    List<Ban> getBanHistory(UUID uuid) throws Exception;
    int countBanHistory(UUID uuid) throws Exception;
    List<Ban> getActiveBans(int page, int pageSize) throws Exception;
    int countActiveBans() throws Exception;

    // ── Mutes ─────────────────────────────────────────────────────────────────
    int insertMute(Mute mute) throws Exception;
    /**
     * Takes the same arguments as removeBan; importers also pass null removedBy and removedByName
     * here.
     */
    void removeMute(int id, String reason, UUID removedBy, String removedByName) throws Exception;
    Mute getMuteById(int id) throws Exception;
    Mute getActiveMute(UUID uuid) throws Exception;
    /** Returns an active IP-mute for this IP address, or null. */
    Mute getActiveIPMute(String ip) throws Exception;
    List<Mute> getMuteHistory(UUID uuid) throws Exception;
    int countMuteHistory(UUID uuid) throws Exception;
    List<Mute> getActiveMutes(int page, int pageSize) throws Exception;
    int countActiveMutes() throws Exception;

    // ── Kicks ─────────────────────────────────────────────────────────────────
    int insertKick(Kick kick) throws Exception;
    List<Kick> getKickHistory(UUID uuid) throws Exception;
    int countKickHistory(UUID uuid) throws Exception;

    // ── Warnings ──────────────────────────────────────────────────────────────
    int insertWarning(Warning warning) throws Exception;
    /**
     * Unlike removeBan and removeMute there is no removedByName parameter; importers pass null for
     * removedBy.
     */
    void removeWarning(int id, String reason, UUID removedBy) throws Exception;
    List<Warning> getActiveWarnings(UUID uuid) throws Exception;
    List<Warning> getWarningHistory(UUID uuid) throws Exception;
    int countActiveWarnings(UUID uuid) throws Exception;
    // ── Appeals ───────────────────────────────────────────────────────────────
    int insertAppeal(Appeal appeal) throws Exception;
    Appeal getAppeal(int id) throws Exception;
    Appeal getAppealByToken(String token) throws Exception;
    List<Appeal> getPendingAppeals() throws Exception;
    List<Appeal> getAllAppeals(int page, int pageSize) throws Exception;
    void updateAppealStatus(int id, Appeal.Status status, String resolvedByName, UUID resolvedByUuid, String response, long resolvedAt) throws Exception;
    boolean hasOpenAppeal(UUID uuid, int punishmentId) throws Exception;

    /**
     * Sits outside the warnings block but pairs with getWarningHistory, as countActiveWarnings
     * pairs with getActiveWarnings.
     */
    int countWarnHistory(UUID uuid) throws Exception;
    // ── History ───────────────────────────────────────────────────────────────
    List<Punishment> getHistory(UUID uuid, int page, int pageSize) throws Exception;
    /** Returns punishments issued by a staff member (by UUID). */
    List<Punishment> getStaffHistory(UUID operatorUuid, int page, int pageSize) throws Exception;
    /** Counts all punishments in the player's history. */
    int countHistory(UUID uuid) throws Exception;
}
