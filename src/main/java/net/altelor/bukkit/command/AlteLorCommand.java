/*
 * Handles the admin command. After an altelor.admin check, the first argument picks one of four
 * subcommands, and a missing or unknown one prints the help list. reload, info and debug read
 * status through core(). import hands a plugin name to the import manager along with two
 * callbacks: one prints the counts from the result, the other prints the error. Tab completion
 * offers the four subcommands, then the three import sources.
 */
package net.altelor.bukkit.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.altelor.bukkit.AlteLorBukkit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * /altelor {reload|info|debug|import}
 */
public class AlteLorCommand extends BaseCommand {

    /**
     * Used only by info, to read the version from the plugin description.
     */
    private final AlteLorBukkit plugin;

    public AlteLorCommand(AlteLorBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, this one included, so Bukkit never falls back to the usage text
        // from the plugin description.
        if (noPermission(sender, "altelor.admin")) return true;

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching ignores case, so "RELOAD" reaches the reload branch. Arguments after the first
        // are read only by import.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // Any exception from the reload is caught and its message shown to the sender. The
                // success message is sent only when reload() returns normally.
                try {
                    core().reload();
                    send(sender, msg().format("admin.reloaded"));
                } catch (Exception e) {
                    send(sender, "&cReload failed: " + e.getMessage());
                }
            }
            case "info" -> {
                send(sender, "&8[&cAlteLor&8] &7Version: &f" + plugin.getDescription().getVersion());
                // Falls back to "sqlite" when database.type is not set in the config.
                send(sender, " &7Database: &f" + core().getConfigManager().getString("database.type", "sqlite"));
                // A null web server is reported as disabled.
                send(sender, " &7Web server: &f" + (core().getWebServer() != null ? "&aRunning" : "&cDisabled"));
                send(sender, " &7Active bans: &f" + core().getBanManager().countActiveBans());
                send(sender, " &7Active mutes: &f" + core().getMuteManager().countActiveMutes());
            }
            case "debug" -> {
                send(sender, "&7[AlteLor Debug] DB class: " + core().getDatabase().getClass().getSimpleName());
                send(sender, "&7[AlteLor Debug] Bans: " + core().getBanManager().countActiveBans());
                send(sender, "&7[AlteLor Debug] Mutes: " + core().getMuteManager().countActiveMutes());
            }
            case "import" -> {
                // With only "/altelor import", the usage line is shown and no import is started.
                if (args.length < 2) {
                    send(sender, "&cUsage: /altelor import <litebans|advancedban|banmanager>");
                    return true;
                }
                // The name is passed on as typed and is not checked against the three
                // tab-completion suggestions.
                String pluginName = args[1];
                // The start message is sent before runImport is called, so it comes ahead of any
                // callback output.
                send(sender, msg().format("admin.import-start", "plugin", pluginName));
                core().getImportManager().runImport(pluginName,
                        result -> {
                            send(sender, "&a[AlteLor] Import complete from &f" + pluginName + "&a:");
                            send(sender, " &7Bans: &f" + result.getBans());
                            send(sender, " &7Mutes: &f" + result.getMutes());
                            send(sender, " &7Kicks: &f" + result.getKicks());
                            send(sender, " &7Warnings: &f" + result.getWarnings());
                            send(sender, " &7Players: &f" + result.getPlayers());
                            send(sender, " &7Skipped: &f" + result.getSkipped());
                            send(sender, " &7Errors: &f" + result.getErrors());
                            if (result.getErrors() > 0) {
                                send(sender, "&e[AlteLor] Check console for error details.");
                            }
                        },
                        error -> {
                            // The error callback appends the error after a red prefix.
                            send(sender, "&c[AlteLor] " + error);
                        });
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "&8[&cAlteLor&8] &7Available subcommands:");
        send(sender, " &c/altelor reload  &8— &7Reload all configuration files");
        send(sender, " &c/altelor info    &8— &7Show plugin status");
        send(sender, " &c/altelor debug   &8— &7Show debug information");
        send(sender, " &c/altelor import  &8— &7Import from another plugin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filterTabComplete(Arrays.asList("reload", "info", "debug", "import"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            // Second-argument suggestions are returned whole, not filtered by the typed prefix as
            // the first-argument list is.
            return Arrays.asList("litebans", "advancedban", "banmanager");
        }
        return Collections.emptyList();
    }
}
