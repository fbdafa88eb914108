package net.altelor;

import static net.altelor.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import net.altelor.core.AlteLorCore;
import net.altelor.core.api.AlteLorAPI;

import org.junit.jupiter.api.Test;

class PluginStartTest {

    @Test
    void enablesOnTheStandInServerAndShutsDown() throws Exception {
        try (TestServer t = new TestServer()) {
            for (String f : List.of("config.yml", "web.yml", "messages.yml", "reasons.yml", "webhooks.yml", "altelor.db",
                    "web/templates/layout.html")) {
                assertTrue(new File(t.dataFolder, f).isFile(), f);
            }
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(t.dataFolder, "altelor.db"));
                 ResultSet rs = c.createStatement().executeQuery("SELECT MAX(version) FROM altelor_schema_version")) {
                assertTrue(rs.next());
                // MAX(version) is the newest migration recorded in altelor_schema_version, and a
                // fresh database reaches 1.
                assertEquals(1, rs.getInt(1));
            }
            // The count of commands declared in the plugin description. Each one must also be
            // bound to an executor, as the loop below checks.
            assertEquals(18, t.plugin.getDescription().getCommands().size());
            for (String name : t.plugin.getDescription().getCommands()) {
                assertNotNull(t.plugin.getCommand(name).getExecutor(), name);
            }
            assertTrue(t.server.getRegistration(AlteLorAPI.class).getProvider() instanceof AlteLorAPI);

            List<String> info = t.run("altelor info");
            has(info, "Version: 1.0.0");
            has(info, "Database: sqlite");
            has(info, "Web server: Disabled");
            has(info, "Active bans: 0");

            t.run("stop");
            assertFalse(t.plugin.isEnabled());
            // After stop, getInstance() returns null, so code that runs late must not rely on the
            // core.
            assertNull(AlteLorCore.getInstance());
        }
    }

    @Test
    void aStartupFailureDisablesThePlugin() throws Exception {
        // oracle is not a database type DatabaseManager knows, so enabling throws and the plugin
        // is left disabled.
        try (TestServer t = new TestServer("config.yml", "database:\n  type: oracle\n")) {
            assertFalse(t.plugin.isEnabled());
            assertNull(AlteLorCore.getInstance());
            assertNull(t.server.getRegistration(AlteLorAPI.class));
        }
    }
}
