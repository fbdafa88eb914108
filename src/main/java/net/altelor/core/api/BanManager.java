/*
 * Creates, removes and looks up bans, either by player UUID or by IP address, keeping ban state
 * only in the database. The creating methods check for an existing active ban, build a Ban, and
 * let the optional EventDispatcher cancel it. They then insert it and send a webhook with a stored
 * copy that carries the new id. Removals fetch the ban first, so the webhook and the unban event
 * receive the record as it was before removal. Public methods catch exceptions and return null,
 * false, zero, an empty list or nothing instead of throwing, logging most of them.
 */
package net.altelor.core.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;

public class BanManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final Database       db;
    private final ConfigManager  config;
    private final MessageManager messages;
    /**
     * Not final, because init constructs this manager while the webhook manager is still null and
     * fills it in later through setWebhookManager. While it is null, no webhooks are sent.
     */
    private WebhookManager  webhooks;
    /**
     * Null until set. While it is null, bans are never cancelled and no unban events fire.
     */
    private EventDispatcher eventDispatcher;

    public BanManager(Database db, ConfigManager config, MessageManager messages, WebhookManager webhooks) {
        this.db       = db;
        this.config   = config;
        this.messages = messages;
        this.webhooks = webhooks;
    }

    public void setWebhookManager(WebhookManager webhooks) { this.webhooks = webhooks; }

    public void setEventDispatcher(EventDispatcher dispatcher) { this.eventDispatcher = dispatcher; }

    /**
     * Returns null when the player already has an active ban, when the dispatcher cancels, or on
     * any exception. isBanned reports a database error as not banned, so a failing lookup does not
     * stop the insert attempt.
     */
    public Ban ban(UUID target, String targetName, String targetIP,
                   String reason, String operator, UUID operatorUUID,
                   String server, long duration, boolean silent, String template) {
        try {
            if (isBanned(target)) return null;

            // The player's IP is recorded only when general.ban-ip-on-ban is true (default false).
            // Otherwise the ban carries a null IP.
            Ban ban = Ban.builder()
                    .uuid(target)
                    .playerName(targetName)
                    .ip(config.getBoolean("general.ban-ip-on-ban", false) ? targetIP : null)
                    .reason(reason)
                    .operator(operator)
                    .operatorUUID(operatorUUID)
                    .server(server)
                    .duration(duration)
                    .silent(silent)
                    .template(template)
                    .build();

            // Cancellation is checked before the insert, so a cancelled ban leaves no database row
            // and sends no webhook.
            if (eventDispatcher != null && eventDispatcher.fireBan(ban)) return null;
            int id = db.insertBan(ban);

            // Rebuilt because the insert returns only the new id. The copy keeps the first
            // object's createdAt, so its timestamp matches the one the dispatcher saw, and it is
            // both returned and sent to webhooks.
            Ban created = Ban.builder()
                    .id(id).uuid(target).playerName(targetName).ip(ban.getIp())
                    .reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).duration(duration).silent(silent).template(template)
                    .createdAt(ban.getCreatedAt())
                    .build();

            if (webhooks != null) webhooks.fire(WebhookEvent.BAN, created);
            return created;

        } catch (Exception e) {
            LOG.severe("[AlteLor] Database error while banning " + targetName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Bans an address without a player and sets no template. Unlike ban, it always stores the IP
     * regardless of general.ban-ip-on-ban, and it returns null if isIPBanned finds an active IP
     * ban.
     */
    public Ban banIP(String ip, String reason, String operator, UUID operatorUUID,
                     String server, long duration, boolean silent) {
        try {
            if (isIPBanned(ip)) return null;
            Ban ban = Ban.builder()
                    .ip(ip).reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).duration(duration).silent(silent).build();
            if (eventDispatcher != null && eventDispatcher.fireBan(ban)) return null;
            int id = db.insertBan(ban);
            Ban created = Ban.builder()
                    .id(id).ip(ip).reason(reason).operator(operator)
                    .operatorUUID(operatorUUID).server(server).duration(duration)
                    .silent(silent).createdAt(ban.getCreatedAt()).build();
            if (webhooks != null) webhooks.fire(WebhookEvent.BAN, created);
            return created;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error banning IP " + ip + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes only the player's currently active ban, looked up before removal. The unban event
     * fires after the database change and returns nothing, so it cannot cancel the unban.
     */
    public boolean unban(UUID target, String removedBy, UUID removedByUUID, String reason) {
        try {
            Ban active = db.getActiveBan(target);
            if (active == null) return false;

            db.removeBan(active.getId(), removedBy, removedByUUID, reason);

            if (webhooks != null) webhooks.fire(WebhookEvent.UNBAN, active);
            if (eventDispatcher != null) eventDispatcher.fireUnban(active);
            return true;

        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error unbanning " + target + ": " + e.getMessage());
            return false;
        }
    }

    public boolean unbanIP(String ip, String removedBy, UUID removedByUUID) {
        try {
            Ban active = db.getActiveIPBan(ip);
            if (active == null) return false;
            db.removeBan(active.getId(), removedBy, removedByUUID, null);
            if (webhooks != null) webhooks.fire(WebhookEvent.UNBAN, active);
            if (eventDispatcher != null) eventDispatcher.fireUnban(active);
            return true;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error unbanning IP " + ip + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * A database error is logged and reported as not banned.
     */
    public boolean isBanned(UUID uuid) {
        try { return db.getActiveBan(uuid) != null; }
        catch (Exception e) { LOG.warning("[AlteLor] DB error checking ban for " + uuid + ": " + e.getMessage()); return false; }
    }

    public boolean isIPBanned(String ip) {
        try { return db.getActiveIPBan(ip) != null; }
        catch (Exception e) { LOG.warning("[AlteLor] DB error checking IP ban for " + ip + ": " + e.getMessage()); return false; }
    }

    public Ban getActiveBan(UUID uuid) {
        try { return db.getActiveBan(uuid); }
        catch (Exception e) { LOG.warning("[AlteLor] DB error: " + e.getMessage()); return null; }
    }

    public Ban getActiveIPBan(String ip) {
        try { return db.getActiveIPBan(ip); }
        catch (Exception e) { LOG.warning("[AlteLor] DB error: " + e.getMessage()); return null; }
    }

    /**
     * The page size comes from general.page-size, default 10. page is handed to the database
     * unchanged, so its numbering follows Database.getActiveBans.
     */
    public List<Ban> getActiveBans(int page) {
        try {
            int perPage = config.getInt("general.page-size", 10);
            return db.getActiveBans(page, perPage);
        } catch (Exception e) { LOG.warning("[AlteLor] DB error: " + e.getMessage()); return Collections.emptyList(); }
    }

    public List<Ban> getBanHistory(UUID uuid) {
        try { return db.getBanHistory(uuid); }
        catch (Exception e) { LOG.warning("[AlteLor] DB error: " + e.getMessage()); return Collections.emptyList(); }
    }

    /**
     * Errors yield 0 without any log entry.
     */
    public int countActiveBans() {
        try { return db.countActiveBans(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Removes by record id rather than by player. The record is read first, and removeBan still
     * runs when that read finds nothing, but the webhook and unban event fire only when a record
     * was found.
     */
    public void removeBanById(int id, String removedBy, UUID removedByUUID, String reason) {
        try {
            Ban active = db.getBanById(id);
            db.removeBan(id, removedBy, removedByUUID, reason);
            if (active != null) {
                if (webhooks != null) webhooks.fire(WebhookEvent.UNBAN, active);
                if (eventDispatcher != null) eventDispatcher.fireUnban(active);
            }
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error removing ban #" + id + ": " + e.getMessage());
        }
    }
}
