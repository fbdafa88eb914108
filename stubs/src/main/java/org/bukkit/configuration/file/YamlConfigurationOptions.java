/* Stand-in for the Bukkit API (not served by any registry we reach): only what AlteLor and bStats call. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean copy) { this.copyDefaults = copy; return this; }
}
