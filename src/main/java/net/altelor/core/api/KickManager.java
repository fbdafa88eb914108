/*
 * Records kicks in the database and reads a player's kick history. Disconnecting the player is not
 * done here. kick builds a Kick, lets the optional EventDispatcher cancel it, inserts it, and
 * sends a KICK webhook with a copy carrying the new id. There is no check for earlier kicks, and
 * the target IP is always stored, unlike bans.
 */
package net.altelor.core.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Kick;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;

public class KickManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final Database       db;
    private final ConfigManager  config;
    private final MessageManager messages;
    /**
     * Null when init constructs this manager and set later through setWebhookManager. While it is
     * null, kicks send no webhook.
     */
    private WebhookManager  webhooks;
    private EventDispatcher eventDispatcher;

    public KickManager(Database db, ConfigManager config, MessageManager messages, WebhookManager webhooks) {
        this.db       = db;
        this.config   = config;
        this.messages = messages;
        this.webhooks = webhooks;
    }

    public void setWebhookManager(WebhookManager webhooks) { this.webhooks = webhooks; }

    public void setEventDispatcher(EventDispatcher dispatcher) { this.eventDispatcher = dispatcher; }

    /**
     * Returns null when the dispatcher cancels, in which case nothing is stored, or on any
     * exception, which is logged.
     */
    public Kick kick(UUID target, String targetName, String targetIP,
                     String reason, String operator, UUID operatorUUID,
                     String server, boolean silent, String template) {
        try {
            Kick kick = Kick.builder()
                    .uuid(target).playerName(targetName).ip(targetIP)
                    .reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).silent(silent).template(template)
                    .build();

            if (eventDispatcher != null && eventDispatcher.fireKick(kick)) return null;
            int id = db.insertKick(kick);

            // Rebuilt to carry the id returned by insertKick, reusing the original createdAt.
            Kick created = Kick.builder()
                    .id(id).uuid(target).playerName(targetName).ip(targetIP)
                    .reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).silent(silent).template(template)
                    .createdAt(kick.getCreatedAt())
                    .build();

            if (webhooks != null) webhooks.fire(WebhookEvent.KICK, created);
            return created;

        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error kicking " + targetName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Database errors yield an empty list without logging.
     */
    public List<Kick> getKickHistory(UUID uuid) {
        try { return db.getKickHistory(uuid); }
        catch (Exception e) { return Collections.emptyList(); }
    }
}
