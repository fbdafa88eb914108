/*
 * Sends a punishment or appeal to a Discord webhook as a single embed. Each public method picks a
 * colour from the per-event map, keyed by the event's lower-case name, with its own fallback. It
 * then builds a title and a comma-joined list of field objects, wraps them in the embed JSON and
 * posts it synchronously. A failed post reaches the caller as an exception.
 */
package net.altelor.core.webhook;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import net.altelor.core.model.Appeal;
import net.altelor.core.model.Punishment;
import net.altelor.core.util.TimeUtil;

public class DiscordWebhook {

    private static final int DEFAULT_COLOR = 0xE74C3C;

    private final String webhookUrl;
    /**
     * Colours are keyed by lower-case event name, e.g. "ban"; an event with no entry uses the
     * caller's fallback.
     */
    private final Map<String, Integer> colors;

    public DiscordWebhook(String webhookUrl, Map<String, Integer> colors) {
        this.webhookUrl = webhookUrl;
        this.colors     = colors;
    }

    public void send(WebhookEvent event, Punishment punishment) throws Exception {
        int    color      = colors.getOrDefault(event.lowerName(), DEFAULT_COLOR);
        String title      = buildTitle(event, punishment);
        String fields     = buildPunishmentFields(punishment);
        String json       = buildEmbedJson(title, color, fields);
        post(json);
    }

    public void sendAppeal(WebhookEvent event, Appeal appeal) throws Exception {
        int    color  = colors.getOrDefault(event.lowerName(), 0x3498DB);
        // APPEAL_NEW gets a fixed title; any other event is titled from the appeal's approval
        // state.
        String title  = event == WebhookEvent.APPEAL_NEW
                ? "New Appeal Submitted"
                : "Appeal " + (appeal.isApproved() ? "Approved" : "Denied");
        String fields = buildAppealFields(appeal);
        String json   = buildEmbedJson(title, color, fields);
        post(json);
    }

    private String buildTitle(WebhookEvent event, Punishment punishment) {
        // When the player name is null, the IP stands in for it.
        String player = punishment.getPlayerName() != null
                ? punishment.getPlayerName() : punishment.getIp();
        switch (event) {
            case BAN:   return "Player Banned — " + player;
            case UNBAN: return "Player Unbanned — " + player;
            case MUTE:  return "Player Muted — " + player;
            case UNMUTE:return "Player Unmuted — " + player;
            case KICK:  return "Player Kicked — " + player;
            case WARN:  return "Player Warned — " + player;
            // Events without their own title, such as the appeal events, use the constant name as
            // it is.
            default:    return event.name() + " — " + player;
        }
    }

    private String buildPunishmentFields(Punishment p) {
        StringBuilder sb = new StringBuilder();
        // A null or blank value, such as the missing name of an IP ban, becomes "N/A" in addField.
        addField(sb, "Player",   nvl(p.getPlayerName()), true);
        addField(sb, "Operator", p.getOperator(),         true);
        addField(sb, "Reason",   p.getReason(),           false);
        addField(sb, "Duration", TimeUtil.formatDuration(p.getDuration()), true);
        addField(sb, "Expires",  TimeUtil.formatExpiry(p.getExpiresAt()), true);
        addField(sb, "Server",   p.getServer(),           true);
        // The IP field is added only when an IP is set, so a punishment without one has one field
        // fewer.
        if (p.getIp() != null)
            addField(sb, "IP",   p.getIp(),               true);
        return sb.toString();
    }

    private String buildAppealFields(Appeal appeal) {
        StringBuilder sb = new StringBuilder();
        addField(sb, "Player",       appeal.getPlayerName(),                           true);
        addField(sb, "Type",         appeal.getPunishmentType().name(),                 true);
        addField(sb, "Reason",       appeal.getReason(),                                false);
        // Handled By and Response only appear once the appeal is no longer pending.
        if (!appeal.isPending()) {
            addField(sb, "Handled By",   nvl(appeal.getHandledBy()),                    true);
            addField(sb, "Response",     nvl(appeal.getResponse()),                     false);
        }
        addField(sb, "Token",        appeal.getToken(),                                 false);
        return sb.toString();
    }

    private void addField(StringBuilder sb, String name, String value, boolean inline) {
        // Fields are joined by commas as they are added, and the result is later wrapped in [ ].
        if (sb.length() > 0) sb.append(',');
        // 1024 and 256 are Discord's embed limits for field value and name length, counted in
        // UTF-16 chars before escaping. Discord refuses an empty value, so a blank one is "N/A".
        String safe = truncate(value != null && !value.isBlank() ? value : "N/A", 1024);
        sb.append("{\"name\":\"").append(jsonEscape(truncate(name, 256))).append("\",")
          .append("\"value\":\"").append(jsonEscape(safe)).append("\",")
          .append("\"inline\":").append(inline).append('}');
    }

    /**
     * Cuts by UTF-16 char count and passes null through unchanged.
     */
    private static String truncate(String s, int max) {
        return (s != null && s.length() > max) ? s.substring(0, max) : s;
    }

    /**
     * The timestamp is Instant.now() in ISO-8601 UTC form and the footer text is fixed. fields
     * must already be JSON objects joined by commas.
     */
    private String buildEmbedJson(String title, int color, String fields) {
        return "{\"embeds\":[{"
                + "\"title\":\"" + jsonEscape(truncate(title, 256)) + "\","
                + "\"color\":" + color + ","
                + "\"timestamp\":\"" + Instant.now() + "\","
                + "\"fields\":[" + fields + "],"
                + "\"footer\":{\"text\":\"FluxBans\"}"
                + "}]}";
    }

    private void post(String json) throws Exception {
        // Content-Length is the UTF-8 byte count, not the char count: the one-char dash in a title
        // adds three bytes.
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        URL url = new URL(webhookUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Both timeouts are 5000 ms, so a stalled endpoint holds the calling thread for about
            // five seconds per phase at most.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", "AlteLor/1.0");
            con.setRequestProperty("Content-Length", String.valueOf(body.length));

            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }

            int code = con.getResponseCode();
            // Any status outside 200–299 is thrown as a RuntimeException naming the code;
            // disconnect runs in finally either way.
            if (code < 200 || code >= 300) {
                throw new RuntimeException("Discord webhook returned HTTP " + code);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Backslash is escaped first so the backslashes added for quotes and control characters are
     * not doubled.
     */
    private static String jsonEscape(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private static String nvl(String s) {
        return s != null ? s : "";
    }
}
