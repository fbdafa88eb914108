package net.altelor.bukkit.hook;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Integrates with ProtectCord to resolve the real IP address of a player.
 *
 * The ProtectCord API is accessed via reflection; if its class is not found,
 * the player's "real_address" metadata is used as a fallback.
 */
public class ProtectCordHook {

    private static final Logger LOG = Logger.getLogger("AlteLor");
    /**
     * Set true when the API class resolves and also when it is absent. Only another constructor
     * failure leaves it false, which makes getRealIP always return null.
     */
    private boolean available = false;

    // Resolved reflectively from the ProtectCord API class
    private Method getAddressMethod;

    public ProtectCordHook() {
        try {
            Class<?> apiClass    = Class.forName("dev.thomazz.protectcord.api.ProtectCordAPI");
            getAddressMethod     = apiClass.getMethod("getRealAddress", Player.class);
            available            = true;
            LOG.info("[AlteLor] ProtectCord API found via reflection.");
        } catch (ClassNotFoundException e) {
            // API class not present — fall back to metadata
            available = true; // still try the metadata fallback
            LOG.info("[AlteLor] ProtectCord API class not found, will use metadata fallback.");
        } catch (Exception e) {
            LOG.warning("[AlteLor] Failed to hook into ProtectCord: " + e.getMessage());
        }
    }

    /**
     * Returns the real IP address of the player as resolved by ProtectCord,
     * or null if ProtectCord is not present or could not resolve it.
     *
     * @param uuid the player's UUID
     * @return real IP string, or null
     */
    public String getRealIP(UUID uuid) {
        if (!available) return null;

        Player player = Bukkit.getPlayer(uuid);
        // Only online players resolve; the UUID of an offline player gives null.
        if (player == null) return null;

        // Try reflection API first
        if (getAddressMethod != null) {
            try {
                Object plugin = Bukkit.getPluginManager().getPlugin("ProtectCord");
                // With the API method resolved but no plugin registered under this name, null is
                // returned without trying the metadata.
                if (plugin == null) return null;
                // The API instance is fetched reflectively on every call rather than cached.
                Object api = plugin.getClass().getMethod("getAPI").invoke(plugin);
                // Any exception from these reflective calls is swallowed and falls through to the
                // metadata lookup.
                Object addr = getAddressMethod.invoke(api, player);
                return addr != null ? addr.toString() : null;
            } catch (Exception ignored) {}
        }

        // Metadata fallback — resolved address stored as player metadata
        if (player.hasMetadata("real_address")) {
            List<MetadataValue> meta = player.getMetadata("real_address");
            // Only the first value is used when several plugins have set real_address.
            if (!meta.isEmpty()) return meta.get(0).asString();
        }

        return null;
    }
}
