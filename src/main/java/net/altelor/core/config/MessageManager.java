package net.altelor.core.config;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import net.altelor.core.model.Punishment;
import net.altelor.core.util.TimeUtil;

/**
 * Player-facing texts from messages.yml (copied from the jar when missing). Placeholders are
 * written {name}; colour codes stay untranslated for the senders to translate.
 */
public class MessageManager {

    private final File dataFolder;
    private final ClassLoader resourceLoader;
    private volatile Map<String, Object> messages = Collections.emptyMap();

    public MessageManager(File dataFolder, ClassLoader resourceLoader) {
        this.dataFolder     = dataFolder;
        this.resourceLoader = resourceLoader;
    }

    public void load() throws Exception {
        messages = ConfigManager.loadYaml(dataFolder, "messages.yml", resourceLoader);
    }

    public void reload() throws Exception {
        load();
    }

    /** The text for a dotted key such as "ban.banned"; a missing key gives the key itself. */
    public String get(String key) {
        Object v = ConfigManager.lookup(messages, key);
        return v != null ? v.toString() : key;
    }

    /** Fills {name} placeholders from name/value pairs; a null value prints as "". */
    public String format(String key, String... nameValuePairs) {
        String text = get(key);
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            String value = nameValuePairs[i + 1];
            text = text.replace("{" + nameValuePairs[i] + "}", value != null ? value : "");
        }
        return text;
    }

    /**
     * Fills a punishment's values: {id}, {player} (the IP for an IP-only punishment), {uuid},
     * {ip}, {reason}, {operator}, {server}, {type}, {duration}, {expires}, {remaining}, {date}.
     * {appeal-url} is left for the caller.
     */
    public String formatPunishment(String key, Punishment p) {
        return format(key,
                "id", String.valueOf(p.getId()),
                "player", p.getPlayerName() != null ? p.getPlayerName() : p.getIp(),
                "uuid", p.getUUID() != null ? p.getUUID().toString() : "",
                "ip", p.getIp(),
                "reason", p.getReason(),
                "operator", p.getOperator(),
                "server", p.getServer(),
                "type", p.getType().name(),
                "duration", TimeUtil.formatDuration(p.getDuration()),
                "expires", TimeUtil.formatExpiry(p.getExpiresAt()),
                "remaining", TimeUtil.formatShort(p.getRemainingMs()),
                "date", TimeUtil.formatDate(p.getCreatedAt()));
    }
}
