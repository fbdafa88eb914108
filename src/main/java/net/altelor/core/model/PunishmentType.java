/*
 * The four punishment kinds; lowerName lowercases with Locale.ROOT, so the default locale has no
 * effect.
 */
package net.altelor.core.model;

public enum PunishmentType {
    BAN, MUTE, KICK, WARN;

    public String lowerName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
