/*
 * Bukkit entry point that starts the shared AlteLor core, then attaches the Bukkit side around it:
 * the event dispatcher, the API service, optional plugin hooks, listeners, commands and bStats
 * charts, in that order. Every later step reaches the core through AlteLorCore.getInstance(), so a
 * failed startup disables the plugin and returns before any of them run. The hook fields filled
 * here are read back by the commands through getInstance() and the hook getters. Shutdown of the
 * core happens in onDisable.
 */
package net.altelor.bukkit;

import net.altelor.bukkit.command.AltsCommand;
import net.altelor.bukkit.command.BanCommand;
import net.altelor.bukkit.command.BanIPCommand;
import net.altelor.bukkit.command.BanListCommand;
import net.altelor.bukkit.command.CheckCommand;
import net.altelor.bukkit.command.DupeIPCommand;
import net.altelor.bukkit.command.AlteLorCommand;
import net.altelor.bukkit.command.HistoryCommand;
import net.altelor.bukkit.command.KickCommand;
import net.altelor.bukkit.command.MuteCommand;
import net.altelor.bukkit.command.MuteListCommand;
import net.altelor.bukkit.command.TempBanCommand;
import net.altelor.bukkit.command.TempMuteCommand;
import net.altelor.bukkit.command.UnbanCommand;
import net.altelor.bukkit.command.UnmuteCommand;
import net.altelor.bukkit.command.UnwarnCommand;
import net.altelor.bukkit.command.WarnCommand;
import net.altelor.bukkit.event.BukkitEventDispatcher;
import net.altelor.bukkit.hook.LuckPermsHook;
import net.altelor.bukkit.hook.ProtectCordHook;
import net.altelor.bukkit.hook.VaultHook;
import net.altelor.bukkit.listener.ChatListener;
import net.altelor.bukkit.listener.LoginListener;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.AlteLorAPI;
import net.altelor.lib.bstats.bukkit.Metrics;
import net.altelor.lib.bstats.charts.SimplePie;
import net.altelor.lib.bstats.charts.SingleLineChart;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AlteLor Bukkit/Spigot/Paper plugin entry point.
 */
public final class AlteLorBukkit extends JavaPlugin {

    /**
     * Set at the top of onEnable and read by the commands, for example BaseCommand.resolvePlayer
     * and checkExempt, to reach the hooks; it is null until onEnable runs.
     */
    private static AlteLorBukkit instance;

    /**
     * Each hook field stays null when its plugin is not enabled, and every shown caller checks for
     * null before using it.
     */
    private ProtectCordHook protectCordHook;
    private LuckPermsHook luckPermsHook;
    private VaultHook vaultHook;

    @Override
    public void onEnable() {
        // Assigned first, so every listener and command registered later in this method can
        // already reach the plugin through getInstance().
        instance = this;

        // Start shared core
        try {
            // The core must start before every later step, because they all call
            // AlteLorCore.getInstance() and read its managers.
            AlteLorCore.startup(getDataFolder(), getClassLoader(), getLogger());
        } catch (Exception e) {
            // On failure the plugin disables itself and stops here, so no listener, command or
            // metric is registered against a core that never started.
            getLogger().severe("[AlteLor] Failed to start: " + e.getMessage());
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Wire up event dispatcher
        AlteLorCore.getInstance().setEventDispatcher(new BukkitEventDispatcher());

        // Register API service
        getServer().getServicesManager().register(
                AlteLorAPI.class, new AlteLorAPI(), this, ServicePriority.Normal);

        // Optional hooks
        hookOptionalPlugins();

        // Listeners
        getServer().getPluginManager().registerEvents(new LoginListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(), this);

        // Commands
        registerCommands();

        // bStats
        registerMetrics();

        // Reached only when core startup did not throw.
        getLogger().info("[AlteLor] Enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Bukkit also calls this after the disablePlugin call in onEnable, so core shutdown runs
        // after a failed startup as well.
        AlteLorCore.shutdown();
        getLogger().info("[AlteLor] Disabled.");
    }

    /**
     * Each hook is created only if its plugin is already enabled at this moment; nothing here
     * retries later, so the field stays null for the whole run otherwise.
     */
    private void hookOptionalPlugins() {
        if (getServer().getPluginManager().isPluginEnabled("ProtectCord")) {
            protectCordHook = new ProtectCordHook();
            getLogger().info("[AlteLor] Hooked into ProtectCord.");
        }
        if (getServer().getPluginManager().isPluginEnabled("LuckPerms")) {
            luckPermsHook = new LuckPermsHook();
            getLogger().info("[AlteLor] Hooked into LuckPerms.");
        }
        if (getServer().getPluginManager().isPluginEnabled("Vault")) {
            // VaultHook is the only hook that is handed the plugin instance.
            vaultHook = new VaultHook(this);
            getLogger().info("[AlteLor] Hooked into Vault.");
        }
    }

    /**
     * Every name must be declared as a command of this plugin, because getCommand returns null for
     * an unknown name and the chained setExecutor call would then throw.
     */
    private void registerCommands() {
        getCommand("ban").setExecutor(new BanCommand());
        getCommand("ban").setTabCompleter(new BanCommand());

        getCommand("tempban").setExecutor(new TempBanCommand());
        getCommand("tempban").setTabCompleter(new TempBanCommand());

        BanIPCommand banip = new BanIPCommand();
        getCommand("banip").setExecutor(banip);
        getCommand("banip").setTabCompleter(banip);

        UnbanCommand unban = new UnbanCommand();
        getCommand("unban").setExecutor(unban);
        getCommand("unban").setTabCompleter(unban);

        // /unbanip is served by a second UnbanCommand instance, so one class handles both the
        // unban and unbanip labels.
        UnbanCommand unbanip = new UnbanCommand();
        getCommand("unbanip").setExecutor(unbanip);
        getCommand("unbanip").setTabCompleter(unbanip);

        getCommand("mute").setExecutor(new MuteCommand());
        getCommand("mute").setTabCompleter(new MuteCommand());

        getCommand("tempmute").setExecutor(new TempMuteCommand());
        getCommand("tempmute").setTabCompleter(new TempMuteCommand());

        getCommand("unmute").setExecutor(new UnmuteCommand());
        getCommand("unmute").setTabCompleter(new UnmuteCommand());

        getCommand("kick").setExecutor(new KickCommand());
        getCommand("kick").setTabCompleter(new KickCommand());

        getCommand("warn").setExecutor(new WarnCommand());
        getCommand("warn").setTabCompleter(new WarnCommand());

        UnwarnCommand unwarn = new UnwarnCommand();
        getCommand("unwarn").setExecutor(unwarn);
        getCommand("unwarn").setTabCompleter(unwarn);

        getCommand("history").setExecutor(new HistoryCommand());
        getCommand("history").setTabCompleter(new HistoryCommand());

        getCommand("check").setExecutor(new CheckCommand());
        getCommand("check").setTabCompleter(new CheckCommand());

        BanListCommand banlist = new BanListCommand();
        getCommand("banlist").setExecutor(banlist);
        getCommand("banlist").setTabCompleter(banlist);

        MuteListCommand mutelist = new MuteListCommand();
        getCommand("mutelist").setExecutor(mutelist);
        getCommand("mutelist").setTabCompleter(mutelist);

        getCommand("alts").setExecutor(new AltsCommand());
        getCommand("alts").setTabCompleter(new AltsCommand());

        getCommand("dupeip").setExecutor(new DupeIPCommand());
        getCommand("dupeip").setTabCompleter(new DupeIPCommand());

        AlteLorCommand altelorCmd = new AlteLorCommand(this);
        getCommand("altelor").setExecutor(altelorCmd);
        getCommand("altelor").setTabCompleter(altelorCmd);
    }

    private void registerMetrics() {
        // The second argument is the bStats plugin id under which these charts are reported.
        Metrics metrics = new Metrics(this, 31262);
        // Chart suppliers are lambdas that run when bStats collects data, not now; the type falls
        // back to "sqlite" when unset and is lower-cased so "SQLite" and "sqlite" count as one
        // value.
        metrics.addCustomChart(new SimplePie("database_type", () ->
                AlteLorCore.getInstance().getConfigManager().getString("database.type", "sqlite").toLowerCase()));
        // Reports "true" whenever the core holds a web server object at collection time.
        metrics.addCustomChart(new SimplePie("web_enabled", () ->
                AlteLorCore.getInstance().getWebServer() != null ? "true" : "false"));
        metrics.addCustomChart(new SingleLineChart("active_bans", () ->
                AlteLorCore.getInstance().getBanManager().countActiveBans()));
    }

    /**
     * Returns null before onEnable has run.
     */
    public static AlteLorBukkit getInstance() { return instance; }
    public ProtectCordHook getProtectCordHook() { return protectCordHook; }
    public LuckPermsHook getLuckPermsHook() { return luckPermsHook; }
    public VaultHook getVaultHook() { return vaultHook; }
}
