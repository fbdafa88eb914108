/*
 * Events a webhook can subscribe to, keyed by lower-case name.
 */
package net.altelor.core.webhook;

public enum WebhookEvent {
    BAN, UNBAN, MUTE, UNMUTE, KICK, WARN, APPEAL_NEW, APPEAL_RESOLVED;

    public String lowerName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
