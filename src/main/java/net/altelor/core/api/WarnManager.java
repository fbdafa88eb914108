/*
 * Records warnings and, after each one is stored, applies the configured automatic punishment for
 * the player's new active-warning count. A warning goes to the event dispatcher, which can cancel
 * it, then to the database. It is then rebuilt with its id for the webhook, and the active count
 * is read back and matched against the thresholds under warnings.auto-punish. A matching threshold
 * hands off to the ban, mute or kick manager given at construction. Lookups turn database
 * exceptions into empty lists or zero.
 */
package net.altelor.core.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Warning;
import net.altelor.core.util.TimeUtil;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;

public class WarnManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final Database db;
    private final ConfigManager config;
    private final MessageManager messages;
    private WebhookManager webhooks;
    private EventDispatcher eventDispatcher;
    private final BanManager banManager;
    private final MuteManager muteManager;
    private final KickManager kickManager;

    public WarnManager(Database db, ConfigManager config, MessageManager messages,
                       WebhookManager webhooks, BanManager banManager,
                       MuteManager muteManager, KickManager kickManager) {
        this.db = db;
        this.config = config;
        this.messages = messages;
        this.webhooks = webhooks;
        this.banManager = banManager;
        this.muteManager = muteManager;
        this.kickManager = kickManager;
    }

    public void setWebhookManager(WebhookManager webhooks) { this.webhooks = webhooks; }
    public void setEventDispatcher(EventDispatcher dispatcher) { this.eventDispatcher = dispatcher; }

    public Warning warn(UUID target, String targetName, String targetIP, String reason,
                        String operator, UUID operatorUUID, String server, long duration, boolean silent) {
        try {
            Warning warning = Warning.builder()
                    .uuid(target).playerName(targetName).ip(targetIP)
                    .reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).duration(duration).silent(silent).build();

            // A true result cancels the warning before it is stored, so no count check or
            // automatic punishment happens.
            if (eventDispatcher != null && eventDispatcher.fireWarn(warning)) return null;

            int id = db.insertWarning(warning);
            Warning saved = Warning.builder()
                    .id(id).uuid(target).playerName(targetName).ip(targetIP)
                    .reason(reason).operator(operator).operatorUUID(operatorUUID)
                    .server(server).duration(duration).silent(silent)
                    .createdAt(warning.getCreatedAt()).build();

            if (webhooks != null) webhooks.fire(WebhookEvent.WARN, saved);

            // Check auto-punish
            int count = db.countActiveWarnings(target);
            // The count is read after the insert, so it includes this warning. An exception here
            // or during the automatic punishment makes warn return null even though the warning
            // row already exists.
            checkAutoPunish(target, targetName, targetIP, server, count);

            return saved;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error warning " + targetName + ": " + e.getMessage());
            return null;
        }
    }

    public boolean removeWarning(int id, String removedBy, UUID removedByUUID) {
        try {
            db.removeWarning(id, removedBy, removedByUUID);
            return true;
        } catch (Exception e) {
            LOG.severe("[AlteLor] DB error removing warning #" + id + ": " + e.getMessage());
            return false;
        }
    }

    public List<Warning> getActiveWarnings(UUID uuid) {
        try {
            List<Warning> warnings = db.getActiveWarnings(uuid);
            // A null from the database becomes an empty list, so callers can iterate without a
            // check.
            return warnings != null ? warnings : Collections.emptyList();
        } catch (Exception e) { return Collections.emptyList(); }
    }

    public List<Warning> getWarningHistory(UUID uuid) {
        try { return db.getWarningHistory(uuid); }
        catch (Exception e) { return Collections.emptyList(); }
    }

    public int countActiveWarnings(UUID uuid) {
        try { return db.countActiveWarnings(uuid); }
        catch (Exception e) { return 0; }
    }

    @SuppressWarnings("unchecked")
    private void checkAutoPunish(UUID target, String name, String ip, String server, int warnCount) {
        List<Object> thresholds = config.getList("warnings.auto-punish");
        if (thresholds.isEmpty()) return;

        // Entries that are not maps are skipped. List order decides which threshold applies when
        // two share the same count.
        for (Object obj : thresholds) {
            if (!(obj instanceof Map)) continue;
            Map<String, Object> threshold = (Map<String, Object>) obj;
            int count;
            try {
                // A missing count key becomes 0; an unparsable value is logged and that entry is
                // skipped.
                count = threshold.containsKey("count") ? Integer.parseInt(threshold.get("count").toString()) : 0;
            } catch (NumberFormatException e) {
                LOG.warning("[AlteLor] Invalid auto-punish count value: " + threshold.get("count"));
                continue;
            }
            // The match is exact, not at-least. With a threshold of 3, the third active warning
            // triggers it but a fourth does not. Removed warnings lower the count, so the same
            // threshold can fire again later.
            if (warnCount != count) continue;

            // The action is lowercased, so BAN and Ban both match. An entry with no action kicks,
            // and one with no duration passes the text perm to TimeUtil.parse.
            String action = threshold.getOrDefault("action", "kick").toString().toLowerCase();
            String durStr = threshold.containsKey("duration") ? threshold.get("duration").toString() : "perm";
            long duration = TimeUtil.parse(durStr);
            // For count 3 and the reason "{count} warnings", the stored reason becomes "3
            // warnings".
            String reason = threshold.getOrDefault("reason", "Accumulated warnings").toString().replace("{count}", String.valueOf(count));

            switch (action) {
                case "ban":
                    // Automatic punishments use a fixed operator name and no operator UUID, are
                    // never silent, and carry the auto-warn template.
                    banManager.ban(target, name, ip, reason, "AlteLor[Auto]", null, server, duration, false, "auto-warn");
                    break;
                case "mute":
                    // MuteManager.mute returns null without acting if the player is already muted,
                    // so this step can do nothing and no message is logged here.
                    muteManager.mute(target, name, ip, reason, "AlteLor[Auto]", null, server, duration, false, "auto-warn");
                    break;
                case "kick":
                    kickManager.kick(target, name, ip, reason, "AlteLor[Auto]", null, server, false, "auto-warn");
                    break;
                default:
                    LOG.warning("[AlteLor] Unknown auto-punish action: " + action);
            }
            break; // Only one threshold per warning count
        }
    }
}
