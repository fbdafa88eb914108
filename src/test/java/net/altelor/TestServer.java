package net.altelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.altelor.bukkit.AlteLorBukkit;
import net.altelor.host.StandInPlayer;
import net.altelor.host.StandInServer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin on the stand-in server, started the way the console host starts it, in a fresh
 * server folder. Data files given as name/content pairs are written first; without a web.yml the
 * web site is off.
 */
public final class TestServer implements AutoCloseable {

    public final File root;
    public final File dataFolder;
    public final StandInServer server;
    public final JavaPlugin plugin;
    private final List<String> out = new CopyOnWriteArrayList<>();

    public TestServer(String... files) throws Exception {
        root = Files.createTempDirectory("altelor").toFile();
        dataFolder = new File(root, "plugins/AlteLor");
        dataFolder.mkdirs();
        write("web.yml", "web:\n  enabled: false\n");
        for (int i = 0; i + 1 < files.length; i += 2) write(files[i], files[i + 1]);
        server = new StandInServer(root, out::add);
        plugin = server.start(new File(AlteLorBukkit.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
    }

    public void write(String name, String content) throws Exception {
        Files.writeString(new File(dataFolder, name).toPath(), content);
    }

    /** Runs one console-host line and returns what it printed. */
    public List<String> run(String line) {
        int from = out.size();
        server.handleLine(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    public StandInPlayer join(String name, String ip, String... permissions) {
        StandInPlayer p = server.join(name, ip);
        if (p != null) p.grant(permissions);
        return p;
    }

    public List<String> output() { return out; }

    /** Asserts that some line contains the text. */
    public static void has(List<String> lines, String text) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "no \"" + text + "\" in " + lines);
    }

    public static void hasNot(List<String> lines, String text) {
        assertTrue(lines.stream().noneMatch(l -> l.contains(text)), () -> "\"" + text + "\" in " + lines);
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Override
    public void close() {
        if (plugin.isEnabled()) server.stop();
    }
}
