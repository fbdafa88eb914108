package net.altelor.core.util;

/** Minecraft colour and format codes: '&' codes for config texts, section-sign codes for the game. */
public final class ColorUtil {

    private ColorUtil() {}

    /** Turns "&c" style codes into section-sign codes. */
    public static String translate(String text) {
        return text == null ? null : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }

    /** Removes colour codes of either form. */
    public static String strip(String text) {
        return text == null ? null : text.replaceAll("[&\u00a7][0-9a-fk-orA-FK-OR]", "");
    }
}
