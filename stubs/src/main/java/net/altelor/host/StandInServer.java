/*
 * Stand-in for a Bukkit/Spigot/Paper server (a host program, not rebuilt here): it loads one
 * plugin, keeps players, permissions, listeners, services and commands, and prints what the
 * plugin sends to anyone as one plain line naming the receiver.
 */
package net.altelor.host;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled) {}

    private final File root;
    private final Consumer<String> out;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Queue<Runnable> mainThreadTasks = new ConcurrentLinkedQueue<>();

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { show("CONSOLE", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * Writes the server owner's bStats opt-out, loads the plugin (a jar or a classes folder) with
     * its data folder plugins/&lt;name&gt; and enables it.
     */
    public JavaPlugin start(File pluginSource) throws Exception {
        File pluginsFolder = new File(root, "plugins");
        File bStats = new File(pluginsFolder, "bStats/config.yml");
        bStats.getParentFile().mkdirs();
        Files.writeString(bStats.toPath(), "enabled: false\n");
        JavaPlugin plugin = new PluginClassLoader(this, pluginSource, pluginsFolder, getClass().getClassLoader()).getPlugin();
        plugins.put(plugin.getName(), plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Makes another plugin known, as if the server had loaded it. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public CommandSender getConsole() { return console; }

    /**
     * Runs one console line: join, chat, cmd, quit, stop, or else a console command.
     * Returns false once the server has stopped.
     */
    public boolean handleLine(String line) {
        String[] w = line.trim().split(" +", 3);
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w[2]);
                case "chat" -> chat(w[1], w[2]);
                case "cmd" -> cmd(w[1], w[2]);
                case "quit" -> quit(w[1]);
                case "stop" -> { stop(); return false; }
                default -> dispatch(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.accept("Usage: join <name> <ip> | chat <name> <text> | cmd <name> /<command> | quit <name> | stop | <console command>");
        }
        Runnable task;
        while ((task = mainThreadTasks.poll()) != null) task.run();
        return true;
    }

    /** A pre-login event for an offline-mode player; if allowed, the player is online. */
    public StandInPlayer join(String name, String ip) {
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            out.accept("Not an IP address: " + ip);
            return null;
        }
        UUID uuid = offlineUuid(name);
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            out.accept("Not an IP address: " + ip);
            return null;
        }
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
        callEvent(event);
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            show("login refused " + name, event.getKickMessage());
            return null;
        }
        StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, 25565));
        online.put(name.toLowerCase(), player);
        out.accept(name + " joined the game");
        return player;
    }

    /** The UUID an offline-mode server gives a player name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void chat(String name, String text) {
        StandInPlayer player = online(name);
        if (player == null) return;
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        callEvent(event);
        if (!event.isCancelled()) out.accept("<" + name + "> " + text);
    }

    public void cmd(String name, String commandLine) {
        StandInPlayer player = online(name);
        if (player == null) return;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, commandLine);
        callEvent(event);
        // The original line is dispatched, so a handler's setMessage has no effect here, unlike
        // Bukkit, which runs the event's possibly changed message.
        if (!event.isCancelled()) dispatch(player, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
    }

    public void quit(String name) {
        if (online.remove(name.toLowerCase()) != null) out.accept(name + " left the game");
    }

    /** Disables every plugin. */
    public void stop() {
        for (Plugin p : plugins.values()) disablePlugin(p);
        out.accept("Server stopped");
    }

    /** Runs a command line (without the slash) as the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" +");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            // As a server does, a failing command is reported and the server goes on.
            Logger.getLogger(getName()).log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    public PluginCommand getCommand(String name) {
        for (Plugin p : plugins.values()) {
            if (p instanceof JavaPlugin jp && jp.isEnabled() && jp.getCommand(name) != null) return jp.getCommand(name);
        }
        return null;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player == null) out.accept(name + " is not online");
        return player;
    }

    void kick(StandInPlayer player, String message) {
        online.remove(player.getName().toLowerCase());
        show("kick " + player.getName(), message);
    }

    /** One plain line: colour codes dropped, line breaks shown as " | ". */
    void show(String receiver, String message) {
        out.accept("[" + receiver + "] " + message.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", "").replace("\n", " | "));
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }
    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }

    // ── PluginManager ────────────────────────────────────────────────────────

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /** Disables the plugin and drops its listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin jp) jp.setEnabled(false);
        // Only listeners are dropped here; Bukkit's disablePlugin also cancels the plugin's
        // scheduled tasks and unregisters its services, both of which stay.
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /** Registers each public method marked @EventHandler that takes one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and bad signatures are skipped quietly. Bukkit also
        // registers private @EventHandler methods, logs an error for a bad signature and refuses a
        // disabled plugin.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls the event's handlers, LOWEST priority first; ignoreCancelled ones skip a cancelled event. */
    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                Logger.getLogger(h.plugin().getName()).log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ── ServicesManager ──────────────────────────────────────────────────────

    /** The registration of higher or equal priority wins. */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Only the winning registration per service is kept and the plugin argument is not stored,
        // whereas Bukkit keeps every provider, sorted by priority.
        services.merge(service, new RegisteredServiceProvider<>(provider, priority),
                (old, now) -> now.getPriority().compareTo(old.getPriority()) >= 0 ? now : old);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ── BukkitScheduler ──────────────────────────────────────────────────────

    /** Queued for the main thread, which runs it after the current console line. */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, so a disabled plugin can still queue work, which Bukkit
        // refuses. The task runs after the current console line, not on a server tick.
        mainThreadTasks.add(task);
        return new BukkitTask() { };
    }
}
