/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final PluginClassLoader loader;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    public JavaPlugin() {
        loader = PluginClassLoader.LOADING.get();
        if (loader == null) throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        logger = Logger.getLogger(loader.description.getName());
        for (String name : loader.description.getCommands()) commands.put(name.toLowerCase(), new PluginCommand(name, this));
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Enables or disables the plugin, running onEnable or onDisable on a change. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return loader.description.getName(); }
    @Override public final File getDataFolder() { return loader.dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return loader.description; }
    @Override public Logger getLogger() { return logger; }
    public final Server getServer() { return loader.server; }
    protected final ClassLoader getClassLoader() { return loader; }

    /** The command of that name declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }
}
