/*
 * The console host: stands in for a Bukkit/Spigot/Paper server so that the plugin can be run and
 * used from a terminal. Usage: java -jar altelor-server.jar <plugin jar> <server folder>
 */
package net.altelor.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ConsoleHost {

    private ConsoleHost() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar altelor-server.jar <plugin jar> <server folder>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args[1]), System.out::println);
        server.start(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean running = true;
        while (running && (line = in.readLine()) != null) running = server.handleLine(line);
        if (running) server.stop();
        System.exit(0);
    }
}
