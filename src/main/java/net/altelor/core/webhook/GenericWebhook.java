/*
 * Posts a punishment or appeal as a flat JSON object to any HTTP endpoint, and signs the body with
 * HMAC-SHA256 when a secret is set. send and sendAppeal each build the JSON by string
 * concatenation and pass it to post. post writes it synchronously and throws on a reply outside
 * 2xx.
 */
package net.altelor.core.webhook;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.altelor.core.model.Appeal;
import net.altelor.core.model.Punishment;

public class GenericWebhook {

    private final String webhookUrl;
    /**
     * A null or empty secret turns signing off.
     */
    private final String secret;

    public GenericWebhook(String webhookUrl, String secret) {
        this.webhookUrl = webhookUrl;
        this.secret     = secret;
    }

    public void send(WebhookEvent event, Punishment punishment) throws Exception {
        String json = buildPunishmentJson(event, punishment);
        post(json);
    }

    public void sendAppeal(WebhookEvent event, Appeal appeal) throws Exception {
        String json = buildAppealJson(event, appeal);
        post(json);
    }

    private String buildPunishmentJson(WebhookEvent event, Punishment p) {
        // Text fields go through esc, so null becomes "". Numeric and boolean fields are written
        // bare, and a null UUID is sent as an empty string.
        return "{"
                + "\"event\":\"" + event.lowerName() + "\","
                + "\"id\":" + p.getId() + ","
                + "\"type\":\"" + p.getType().lowerName() + "\","
                + "\"player\":\"" + esc(p.getPlayerName()) + "\","
                + "\"uuid\":\"" + (p.getUUID() != null ? p.getUUID().toString() : "") + "\","
                + "\"ip\":\"" + esc(p.getIp()) + "\","
                + "\"reason\":\"" + esc(p.getReason()) + "\","
                + "\"operator\":\"" + esc(p.getOperator()) + "\","
                + "\"server\":\"" + esc(p.getServer()) + "\","
                + "\"duration\":" + p.getDuration() + ","
                + "\"created_at\":" + p.getCreatedAt() + ","
                + "\"expires_at\":" + p.getExpiresAt() + ","
                + "\"silent\":" + p.isSilent()
                + "}";
    }

    /**
     * status uses the constant's declared name, while event and punishment_type use lower-case
     * names such as "appeal_new".
     */
    private String buildAppealJson(WebhookEvent event, Appeal appeal) {
        return "{"
                + "\"event\":\"" + event.lowerName() + "\","
                + "\"id\":" + appeal.getId() + ","
                + "\"punishment_type\":\"" + appeal.getPunishmentType().lowerName() + "\","
                + "\"punishment_id\":" + appeal.getPunishmentId() + ","
                + "\"player\":\"" + esc(appeal.getPlayerName()) + "\","
                + "\"uuid\":\"" + (appeal.getPlayerUUID() != null ? appeal.getPlayerUUID().toString() : "") + "\","
                + "\"reason\":\"" + esc(appeal.getReason()) + "\","
                + "\"token\":\"" + esc(appeal.getToken()) + "\","
                + "\"status\":\"" + appeal.getStatus().name() + "\","
                + "\"handled_by\":\"" + esc(appeal.getHandledBy()) + "\","
                + "\"response\":\"" + esc(appeal.getResponse()) + "\","
                + "\"created_at\":" + appeal.getCreatedAt()
                + "}";
    }

    private void post(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        URL url = new URL(webhookUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // The charset is stated because the body is the UTF-8 bytes counted for
            // Content-Length.
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("User-Agent", "AlteLor/1.0");
            con.setRequestProperty("Content-Length", String.valueOf(body.length));

            // The signature covers the exact bytes written below. A receiver must therefore
            // compute its HMAC over the raw request body, not over a re-serialized copy.
            if (secret != null && !secret.isEmpty()) {
                String sig = hmacSHA256(body, secret);
                con.setRequestProperty("X-AlteLor-Signature", "sha256=" + sig);
            }

            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }

            int code = con.getResponseCode();
            // Replies outside 2xx are thrown; disconnect runs in finally.
            if (code < 200 || code >= 300) {
                throw new RuntimeException("Webhook returned HTTP " + code);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Returns the MAC as lower-case hex. %02x on a byte formats a negative value as its two
     * unsigned digits, e.g. -1 as ff, so 32 MAC bytes give 64 characters.
     */
    private static String hmacSHA256(byte[] data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the secret's UTF-8 bytes.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] raw = mac.doFinal(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Backslash is replaced first so the escapes added after it are not doubled.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
