/*
 * Looks up the Vault Chat provider once, at construction, and serves player prefixes and suffixes
 * from it. When no provider is registered, or a lookup throws, both getters return an empty string
 * instead of null. Callers can therefore join the result into text without checking.
 */
package net.altelor.bukkit.hook;

import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultHook {

    private static final Logger LOG = Logger.getLogger("AlteLor");
    private Chat chat;

    public VaultHook(JavaPlugin plugin) {
        try {
            RegisteredServiceProvider<Chat> rsp = plugin.getServer()
                    .getServicesManager().getRegistration(Chat.class);
            // With no registration, chat stays null and both getters take the empty-string path.
            if (rsp != null) {
                chat = rsp.getProvider();
                LOG.info("[AlteLor] Vault Chat API hooked.");
            }
        } catch (Exception e) {
            LOG.warning("[AlteLor] Vault hook failed: " + e.getMessage());
        }
    }

    public String getPrefix(Player player) {
        if (chat == null) return "";
        // Any exception from the provider is swallowed here, so a faulty chat plugin cannot break
        // message building.
        try { return chat.getPlayerPrefix(player); } catch (Exception e) { return ""; }
    }

    public String getSuffix(Player player) {
        if (chat == null) return "";
        try { return chat.getPlayerSuffix(player); } catch (Exception e) { return ""; }
    }
}
