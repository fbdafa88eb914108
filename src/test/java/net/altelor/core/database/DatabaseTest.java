/*
 * Exercises the Database that DatabaseManager.create builds from a config.yml written into a JUnit
 * temporary directory. It runs against SQLite every time and against MariaDB when the
 * ALTELOR_TEST_MYSQL_* environment variables are set. The shared db field holds whichever
 * connection is currently open so the @AfterEach hook can close it. roundTrip takes one backend
 * through insert, lookup, soft removal, player upsert and a reconnect that must find the schema
 * already at version 1. The remaining tests pin down which rows count as in force, IP-only
 * matching, the paged history union across punishment kinds, and the appeal lifecycle.
 */
package net.altelor.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.model.Appeal;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Punishment;
import net.altelor.core.model.PunishmentType;
import net.altelor.core.model.Warning;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    /**
     * One hour in milliseconds, the unit that createdAt and duration use throughout these tests.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * JUnit creates a fresh directory for each test, so every SQLite database and config.yml
     * starts empty.
     */
    @TempDir
    File dir;
    private Database db;

    @AfterEach
    void disconnect() {
        // db stays null when a test aborts before connecting; roundTrip reassigns it after
        // reconnecting, so only the last open connection is closed here.
        if (db != null) db.disconnect();
    }

    /** Built the way the plugin builds it: DatabaseManager.create over config.yml. */
    private Database create(String configYml) throws Exception {
        // Each call overwrites config.yml, so the most recent create decides the backend that
        // config() later reloads.
        Files.writeString(new File(dir, "config.yml").toPath(), configYml);
        ConfigManager config = new ConfigManager(dir, getClass().getClassLoader());
        config.load();
        return DatabaseManager.create(config, dir);
    }

    private Database sqlite() throws Exception {
        // Assigned to db so teardown disconnects it; SQLite stores its data as altelor.db inside
        // the temporary directory.
        return db = create("database:\n  type: sqlite\n");
    }

    @Test
    void sqliteRoundTrip() throws Exception {
        roundTrip(sqlite());
        assertTrue(new File(dir, "altelor.db").isFile());
    }

    /** Runs against the MariaDB that .ci/run starts; in CI it must not be skipped. */
    @Test
    void mysqlRoundTrip() throws Exception {
        String host = System.getenv("ALTELOR_TEST_MYSQL_HOST");
        // In CI a missing host fails the test; locally, abort reports it as skipped rather than
        // passed.
        if (host == null) {
            if (System.getenv("CI") != null) fail("ALTELOR_TEST_MYSQL_HOST is not set");
            org.junit.jupiter.api.Assumptions.abort("no MySQL/MariaDB configured");
        }
        // The environment values are spliced into the YAML as they are; the password is quoted so
        // YAML keeps it as a string.
        String yml = "database:\n  type: mariadb\n  mysql:\n"
                + "    host: " + host + "\n    port: " + System.getenv("ALTELOR_TEST_MYSQL_PORT") + "\n"
                + "    database: " + System.getenv("ALTELOR_TEST_MYSQL_DATABASE") + "\n"
                + "    username: " + System.getenv("ALTELOR_TEST_MYSQL_USER") + "\n"
                + "    password: \"" + System.getenv("ALTELOR_TEST_MYSQL_PASSWORD") + "\"\n";
        db = create(yml);
        // The type "mariadb" must resolve to MySQLDatabase.
        assertTrue(db instanceof MySQLDatabase);
        roundTrip(db);
    }

    private void roundTrip(Database first) throws Exception {
        UUID u = UUID.randomUUID();
        int id = first.insertBan(ban(u).build());
        assertTrue(id > 0);
        assertEquals(id, first.getActiveBan(u).getId());
        // Removal is soft: getActiveBan stops returning the row, but getBanById still finds it
        // with the remover, the reason and isActive false.
        first.removeBan(id, "Admin", null, "appealed");
        assertNull(first.getActiveBan(u));
        Ban removed = first.getBanById(id);
        assertEquals("Admin", removed.getRemovedBy());
        assertEquals("appealed", removed.getRemovedReason());
        assertFalse(removed.isActive());

        first.savePlayer(new FluxPlayer(u, "Steve", "10.0.0.1", 100, 100));
        // Saving the same UUID again updates name, IP and last-seen (100 to 500) but keeps
        // first-seen at 100.
        first.savePlayer(new FluxPlayer(u, "Steve2", "10.0.0.2", 500, 500));
        FluxPlayer p = first.getPlayer(u);
        assertEquals("Steve2", p.getName());
        assertEquals("10.0.0.2", p.getIp());
        assertEquals(500, p.getLastSeen());
        assertEquals(100, p.getFirstSeen());

        // every insert hands back its generated id
        assertEquals(id + 1, first.insertBan(ban(u).build()));
        assertTrue(first.insertMute(Mute.builder().uuid(u).playerName("Steve").build()) > 0);
        assertTrue(first.insertKick(Kick.builder().uuid(u).playerName("Steve").build()) > 0);
        assertTrue(first.insertWarning(Warning.builder().uuid(u).playerName("Steve").build()) > 0);
        // A token built from the UUID's first eight characters gives each run its own token.
        assertTrue(first.insertAppeal(appeal(u, 1, "t" + u.toString().substring(0, 8)).build()) > 0);

        // a second start finds schema version 1 and applies nothing
        first.disconnect();
        // config() reloads the config.yml already on disk, so the reconnect goes to the same
        // backend and data.
        db = DatabaseManager.create(config(), dir);
        assertEquals(p.getFirstSeen(), db.getPlayer(u).getFirstSeen());
        // The cast exposes a raw JDBC connection for querying the version table directly.
        try (Connection c = ((AbstractDatabase) db).getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), MAX(version) FROM altelor_schema_version")) {
            rs.next();
            // Exactly one row with version 1 means the reconnect recorded no further migration.
            assertEquals(1, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
    }

    private ConfigManager config() throws Exception {
        ConfigManager config = new ConfigManager(dir, getClass().getClassLoader());
        config.load();
        return config;
    }

    /**
     * Shared ban fields; callers can still override them before build().
     */
    private static Ban.Builder ban(UUID u) {
        return Ban.builder().uuid(u).playerName("Steve").reason("grief").operator("Op").server("s");
    }

    private static Appeal.Builder appeal(UUID u, int punishmentId, String token) {
        return Appeal.builder().playerUUID(u).playerName("Steve").punishmentType(PunishmentType.BAN)
                .punishmentId(punishmentId).reason("please").token(token);
    }

    @Test
    void inForceWindowForBansMutesAndWarnings() throws Exception {
        // Four subjects: permanent (duration -1), running (one hour from now), expired (created
        // two hours ago for one hour, so ended an hour ago) and removed. Only permanent and
        // running should count as in force.
        Database d = sqlite();
        long now = System.currentTimeMillis();
        UUID permanent = UUID.randomUUID(), running = UUID.randomUUID(), expired = UUID.randomUUID(), removed = UUID.randomUUID();
        UUID warned = UUID.randomUUID();
        for (UUID u : List.of(permanent, running, expired, removed)) {
            long created = u == expired ? now - 2 * HOUR : now;
            long duration = u == permanent ? -1 : HOUR;
            int b = d.insertBan(Ban.builder().uuid(u).createdAt(created).duration(duration).build());
            int m = d.insertMute(Mute.builder().uuid(u).createdAt(created).duration(duration).build());
            // All four warnings go to the single warned UUID, so its history holds four while only
            // two are in force.
            int w = d.insertWarning(Warning.builder().uuid(warned).createdAt(created).duration(duration).build());
            if (u == removed) {
                d.removeBan(b, "Op", null, null);
                d.removeMute(m, "Op", null, null);
                // Removing every kind for the removed subject proves that removal, not time,
                // excludes it.
                d.removeWarning(w, "Op", null);
            }
        }
        assertNotNull(d.getActiveBan(permanent));
        assertNotNull(d.getActiveBan(running));
        assertNull(d.getActiveBan(expired));
        assertNull(d.getActiveBan(removed));
        // Checking that permanent's mute is active is left to countActiveMutes, which must still
        // reach 2.
        assertNotNull(d.getActiveMute(running));
        assertNull(d.getActiveMute(expired));
        assertNull(d.getActiveMute(removed));
        assertEquals(2, d.countActiveBans());
        assertEquals(2, d.getActiveBans(0, 10).size());
        // Pages are zero-based: page 1 of size 1 holds the second of the two active bans.
        assertEquals(1, d.getActiveBans(1, 1).size());
        assertEquals(2, d.countActiveMutes());
        assertEquals(2, d.getActiveMutes(0, 10).size());
        assertEquals(2, d.countActiveWarnings(warned));
        assertEquals(2, d.getActiveWarnings(warned).size());
        assertEquals(4, d.getWarningHistory(warned).size());
    }

    @Test
    void ipBansAndMutesOnlyWithoutUuid() throws Exception {
        Database d = sqlite();
        // These rows carry both a UUID and an IP; the IP lookups must ignore them and match only
        // rows without a UUID.
        d.insertBan(Ban.builder().uuid(UUID.randomUUID()).ip("9.9.9.9").build());
        d.insertMute(Mute.builder().uuid(UUID.randomUUID()).ip("9.9.9.9").build());
        assertNull(d.getActiveIPBan("9.9.9.9"));
        assertNull(d.getActiveIPMute("9.9.9.9"));
        int ban = d.insertBan(Ban.builder().ip("9.9.9.9").build());
        int mute = d.insertMute(Mute.builder().ip("9.9.9.9").build());
        assertEquals(ban, d.getActiveIPBan("9.9.9.9").getId());
        assertEquals(mute, d.getActiveIPMute("9.9.9.9").getId());
        // The match is on the exact address, so a neighbouring IP finds nothing.
        assertNull(d.getActiveIPBan("9.9.9.8"));
    }

    @Test
    void historyUnionPagesAllFourKindsNewestFirst() throws Exception {
        Database d = sqlite();
        UUID u = UUID.randomUUID(), staff = UUID.randomUUID();
        // Times trace the ordering: for u, newest first gives ban 5000, warn 4000, kick 3000, then
        // mute 2000, ban 1000. The ban at 6000 belongs to another player and counts only for staff
        // history.
        d.insertBan(Ban.builder().uuid(u).createdAt(1000).operatorUUID(staff).build());
        d.insertMute(Mute.builder().uuid(u).createdAt(2000).build());
        d.insertKick(Kick.builder().uuid(u).createdAt(3000).operatorUUID(staff).build());
        d.insertWarning(Warning.builder().uuid(u).createdAt(4000).build());
        d.insertBan(Ban.builder().uuid(u).createdAt(5000).build());
        d.insertBan(Ban.builder().uuid(UUID.randomUUID()).createdAt(6000).operatorUUID(staff).build());

        // Page 0 of size 3 takes the three newest; page 1 takes the remaining two.
        List<Punishment> first = d.getHistory(u, 0, 3);
        assertEquals(List.of(PunishmentType.BAN, PunishmentType.WARN, PunishmentType.KICK),
                first.stream().map(Punishment::getType).toList());
        List<Punishment> second = d.getHistory(u, 1, 3);
        assertEquals(List.of(PunishmentType.MUTE, PunishmentType.BAN), second.stream().map(Punishment::getType).toList());
        assertEquals(5, d.countHistory(u));
        // Two bans plus one kick give 3.
        assertEquals(3, d.countBanHistory(u) + d.countKickHistory(u));
        // Staff history spans players: bans at 1000 and 6000 plus the kick at 3000 carry the staff
        // UUID.
        assertEquals(3, d.getStaffHistory(staff, 0, 10).size());
        // Index 2 is the kick, which was built without a duration and reports -1.
        assertEquals(-1, first.get(2).getDuration());
    }

    @Test
    void appealsFromInsertToResolution() throws Exception {
        Database d = sqlite();
        UUID u = UUID.randomUUID();
        // Two pending appeals for punishments 7 and 8, found later by their tokens.
        int id = d.insertAppeal(appeal(u, 7, "abc").build());
        d.insertAppeal(appeal(u, 8, "def").build());
        assertEquals(id, d.getAppealByToken("abc").getId());
        assertNull(d.getAppealByToken("nope"));
        assertEquals(2, d.getPendingAppeals().size());
        assertTrue(d.hasOpenAppeal(u, 7));
        assertFalse(d.hasOpenAppeal(u, 9));

        // Approval stores handler, response and handled time; the appeal then leaves the pending
        // list and no longer counts as open, but getAllAppeals still lists it.
        d.updateAppealStatus(id, Appeal.Status.APPROVED, "Admin", null, "ok", 1234);
        Appeal a = d.getAppeal(id);
        assertTrue(a.isApproved());
        assertEquals("Admin", a.getHandledBy());
        assertEquals("ok", a.getResponse());
        assertEquals(1234, a.getHandledAt());
        assertFalse(d.hasOpenAppeal(u, 7));
        assertEquals(1, d.getPendingAppeals().size());
        assertEquals(2, d.getAllAppeals(0, 10).size());
    }
}
