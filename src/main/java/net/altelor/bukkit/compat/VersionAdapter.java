/*
 * Reads the server's Bukkit version once, at class load, into a major and a minor number. These
 * decide between the reflective Adventure kick and the legacy string kick, and messages are
 * color-translated before sending on either path.
 */
package net.altelor.bukkit.compat;

import net.altelor.core.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class VersionAdapter {

    private static final int MAJOR;
    private static final int MINOR;

    static {
        String ver = Bukkit.getBukkitVersion();
        // e.g. "1.21.4-R0.1-SNAPSHOT"
        String[] parts = ver.split("[.-]");
        int major = 1;
        int minor = 0;
        // A missing or non-numeric part keeps its default, so an unparseable version reads as 1.0.
        try { major = Integer.parseInt(parts[0]); } catch (Exception ignored) {}
        try { minor = Integer.parseInt(parts[1]); } catch (Exception ignored) {}
        MAJOR = major;
        MINOR = minor;
    }

    private VersionAdapter() {}

    public static int getMajor() { return MAJOR; }
    public static int getMinor() { return MINOR; }

    public static boolean isAtLeast(int minMinor) {
        // Any major above 1 passes; with 1.21, isAtLeast(16) is true and isAtLeast(22) is false.
        return MAJOR > 1 || (MAJOR == 1 && MINOR >= minMinor);
    }

    /**
     * Kick a player with a colored message.
     * On 1.16+ tries the Adventure Component API via reflection.
     * Falls back to legacy string.
     */
    public static void kick(Player player, String message) {
        if (player == null) return;
        String translated = ColorUtil.translate(message);

        try {
            if (isAtLeast(16)) {
                Class<?> compClass = Class.forName("net.kyori.adventure.text.Component");
                Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                Object ser = serializer.getMethod("legacySection").invoke(null);
                // The already translated text is parsed by the section-sign legacy serializer, so
                // the component carries the same colors as the legacy path.
                Object component = ser.getClass().getMethod("deserialize", String.class).invoke(ser, translated);
                player.getClass().getMethod("kick", compClass).invoke(player, component);
                return;
            }
        } catch (Exception ignored) {
            // Fall through to legacy
        }

        player.kickPlayer(translated);
    }

    /**
     * Send a colored message to a player.
     */
    public static void sendMessage(Player player, String message) {
        player.sendMessage(ColorUtil.translate(message));
    }
}
