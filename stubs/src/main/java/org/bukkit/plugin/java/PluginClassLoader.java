/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plugin (a jar, or a classes folder) from its plugin.yml and builds its main class,
 * handing it the server and its data folder plugins/&lt;name&gt;.
 */
public final class PluginClassLoader extends URLClassLoader {

    static final ThreadLocal<PluginClassLoader> LOADING = new ThreadLocal<>();

    final Server server;
    final PluginDescriptionFile description;
    final File dataFolder;
    private final JavaPlugin plugin;

    public PluginClassLoader(Server server, File source, File pluginsFolder, ClassLoader parent) throws Exception {
        super(new URL[] { source.toURI().toURL() }, parent);
        this.server = server;
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + source);
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        dataFolder = new File(pluginsFolder, description.getName());
        LOADING.set(this);
        try {
            plugin = Class.forName(description.getMain(), true, this)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    public JavaPlugin getPlugin() { return plugin; }
}
