/*
 * Records, lifts and looks up player and IP mutes in the database, and tells optional listeners
 * about each change. A new mute is first checked against the player's active mute. It is then
 * offered to the event dispatcher, which can cancel it, then inserted and rebuilt with its new id
 * before the webhook fires. Unmutes look up the active record, remove it, and only then fire the
 * webhook and unmute event with the record as it was read. Query methods turn any database
 * exception into null, false, zero or an empty list, so callers cannot tell a failure from no
 * data.
 */
package net.altelor.core.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Mute;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;

/**
 * Handles mute operations: mute, unmute, check status.
 */
public class MuteManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final Database db;
    private final ConfigManager config;
    private final MessageManager messages;
    /**
     * Not final because the setter can replace it after construction; every use checks it for
     * null, so a manager built without webhooks still mutes and unmutes.
     */
    private WebhookManager webhooks;
    /**
     * The constructor leaves this null and only the setter assigns it; while it is null, mutes
     * cannot be cancelled and no mute or unmute events are fired.
     */
    private EventDispatcher eventDispatcher;

    public MuteManager(Database db, ConfigManager config, MessageManager messages,
                       WebhookManager webhooks) {
        this.db = db;
        this.config = config;
        this.messages = messages;
        this.webhooks = webhooks;
    }

    public void setWebhookManager(WebhookManager webhooks) { this.webhooks = webhooks; }
    public void setEventDispatcher(EventDispatcher dispatcher) { this.eventDispatcher = dispatcher; }

    /**
     * Mute a player (DB operation only). Returns null if the player is already muted,
     * the event was cancelled or a DB error occurred.
     */
    public Mute mute(UUID target, String targetName, String targetIP, String reason,
                     String operator, UUID operatorUUID, String server, long duration,
                     boolean silent, String template) {
        try {
            // Check for existing mute
            if (isMuted(target)) {
                // An existing mute gives the same null as a cancelled event or a database error,
                // so callers cannot tell these cases apart from the return value.
                return null; // Already muted
            }

            Mute mute = Mute.builder()
                    .uuid(target)
                    .playerName(targetName)
                    .ip(targetIP)
                    .reason(reason)
                    .operator(operator)
                    .operatorUUID(operatorUUID)
                    .server(server)
                    .duration(duration)
                    .silent(silent)
                    .template(template)
                    .build();

            // A true result from the dispatcher cancels the mute; returning before the insert
            // means a cancelled mute leaves no database row and fires no webhook.
            if (eventDispatcher != null && eventDispatcher.fireMute(mute)) return null;

            int id = db.insertMute(mute);
            // The first object has no id yet. The record is rebuilt with the id returned by the
            // insert and the first object's creation time, so the webhook and the caller see the
            // stored id and the same timestamp.
            Mute saved = Mute.builder()
                    .id(id)
                    .uuid(target)
                    .playerName(targetName)
                    .ip(targetIP)
                    .reason(reason)
                    .operator(operator)
                    .operatorUUID(operatorUUID)
                    .server(server)
                    .duration(duration)
                    .silent(silent)
                    .template(template)
                    .createdAt(mute.getCreatedAt())
                    .build();

            // Fire webhook
            if (webhooks != null) webhooks.fire(WebhookEvent.MUTE, saved);

            return saved;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error muting " + targetName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Unmute a player.
     */
    public boolean unmute(UUID target, String removedBy, UUID removedByUUID, String reason) {
        try {
            Mute mute = db.getActiveMute(target);
            if (mute == null) return false;

            // Removal comes before the notifications, so if it throws, the catch returns false and
            // neither the webhook nor the unmute event fires.
            db.removeMute(mute.getId(), removedBy, removedByUUID, reason);

            // Fire webhook
            if (webhooks != null) webhooks.fire(WebhookEvent.UNMUTE, mute);
            if (eventDispatcher != null) eventDispatcher.fireUnmute(mute);

            return true;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error unmuting " + target + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Blocking check against the database.
     */
    public boolean isMuted(UUID uuid) {
        // Any exception counts as not muted, and mute depends on this result for its duplicate
        // check.
        try { return db.getActiveMute(uuid) != null; }
        catch (Exception e) { return false; }
    }

    /**
     * Blocking check against the database.
     */
    public boolean isIPMuted(String ip) {
        try { return db.getActiveIPMute(ip) != null; }
        catch (Exception e) { return false; }
    }

    /**
     * Get active mute for a player UUID.
     */
    public Mute getActiveMute(UUID uuid) {
        try { return db.getActiveMute(uuid); }
        catch (Exception e) { return null; }
    }

    /**
     * Get active mute for an IP.
     */
    public Mute getActiveIPMute(String ip) {
        try { return db.getActiveIPMute(ip); }
        catch (Exception e) { return null; }
    }

    /**
     * Get paginated list of active mutes.
     */
    public List<Mute> getActiveMutes(int page) {
        try {
            // Page size comes from config and is 10 when the key is unset; the page number is
            // passed to the database unchanged.
            int pageSize = config.getInt("general.page-size", 10);
            return db.getActiveMutes(page, pageSize);
        } catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Get mute history for a UUID.
     */
    public List<Mute> getMuteHistory(UUID uuid) {
        try { return db.getMuteHistory(uuid); }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Count active mutes.
     */
    public int countActiveMutes() {
        try { return db.countActiveMutes(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Unmute an IP address.
     */
    public boolean unmuteIP(String ip, String removedBy, UUID removedByUUID, String reason) {
        try {
            // Looks up by address rather than UUID, but removal and notification follow the same
            // id-based steps as a player unmute.
            Mute mute = db.getActiveIPMute(ip);
            if (mute == null) return false;

            db.removeMute(mute.getId(), removedBy, removedByUUID, reason);

            if (webhooks != null) webhooks.fire(WebhookEvent.UNMUTE, mute);
            if (eventDispatcher != null) eventDispatcher.fireUnmute(mute);

            return true;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error unmuting IP " + ip + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Remove a mute by its database ID.
     */
    public void removeMuteById(int id, String removedBy, UUID removedByUUID, String reason) {
        try {
            // The record is read before removal so the notifications can carry it; if no row has
            // this id, removal is still attempted and nothing is fired.
            Mute mute = db.getMuteById(id);
            db.removeMute(id, removedBy, removedByUUID, reason);
            if (mute != null) {
                if (webhooks != null) webhooks.fire(WebhookEvent.UNMUTE, mute);
                if (eventDispatcher != null) eventDispatcher.fireUnmute(mute);
            }
        } catch (Exception e) {
            // The caller gets no sign that removal failed; the log names the cause.
            LOG.severe("[AlteLor] DB error removing mute #" + id + ": " + e.getMessage());
        }
    }
}
