/*
 * Stores players, bans, mutes, kicks, warnings and appeals in SQL tables reached through a pooled
 * JDBC data source. connect() must run before anything else: it builds the pool from the
 * subclass's buildHikariConfig() and then brings the schema up to version 1 through
 * applyMigrations(). Each data method borrows its own connection, binds values through a prepared
 * statement, and turns rows back into model objects through the *FromRs builders. Bans, mutes and
 * warnings share one column layout and the insertPunishment and removePunishment helpers. Across
 * those three tables a row counts as active while active is 1 and duration is -1 or created_at
 * plus duration still lies in the future. Subclasses change the SQL dialect by overriding the
 * small string helpers for auto-increment, booleans, paging and upserts.
 */
package net.altelor.core.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.model.Appeal;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Punishment;
import net.altelor.core.model.PunishmentType;
import net.altelor.core.model.Warning;
import net.altelor.lib.hikari.HikariConfig;
import net.altelor.lib.hikari.HikariDataSource;

/**
 * Subclasses must supply buildHikariConfig(); they may override the protected dialect helpers,
 * while every query and all row mapping stay in this class.
 */
public abstract class AbstractDatabase implements Database {

    /**
     * Shared by all subclasses; only the migration code in this class writes to it.
     */
    protected static final Logger LOG = Logger.getLogger("AlteLor");

    /**
     * Stays null until connect() runs, so a data method called earlier fails with a
     * NullPointerException inside getConnection().
     */
    protected HikariDataSource dataSource;

    @Override
    public void connect() throws Exception {
        // The subclass config supplies the connection settings. The fixed pool options set below
        // come after it, so they replace any value it gave for the same options.
        HikariConfig cfg = buildHikariConfig();
        cfg.setPoolName("AlteLor-Pool");
        // All values are in milliseconds: wait up to 30 s for a free connection, close connections
        // idle for 10 min, and retire any connection after 30 min.
        cfg.setConnectionTimeout(30_000);
        cfg.setIdleTimeout(600_000);
        cfg.setMaxLifetime(1_800_000);
        // Creating the data source opens the pool. Migrations run straight after, so the tables
        // exist before any other method queries them.
        dataSource = new HikariDataSource(cfg);
        applyMigrations();
    }

    @Override
    public void disconnect() {
        // The guard makes disconnect harmless when called before connect() or a second time.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Called once per connect(), before the fixed pool options are applied on top of the returned
     * config.
     */
    protected abstract HikariConfig buildHikariConfig();

    /**
     * Each caller closes the result in try-with-resources, which hands the connection back to the
     * pool instead of leaving it borrowed.
     */
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    // ── Migrations ───────────────────────────────────────────────────────

    @Override
    public void applyMigrations() throws Exception {
        // The version table, the version read and any schema steps all share this one connection.
        try (Connection con = getConnection()) {
            // The version table has to exist before it can be read. IF NOT EXISTS makes this
            // statement harmless on every start.
            execute(con, "CREATE TABLE IF NOT EXISTS altelor_schema_version " +
                "(version INT NOT NULL PRIMARY KEY)");
            // Example: on a fresh database current is 0, so applyV1 runs. Once v1 is recorded,
            // current is 1 and nothing runs. Any value of 1 or higher skips, because v1 is the
            // only step.
            int current = getSchemaVersion(con);
            if (current < 1) applyV1(con);
        }
    }

    /**
     * MAX over an empty table still returns one row holding NULL. getInt reads that as 0 and
     * wasNull confirms it, so an empty table reports version 0. The final return 0 covers a result
     * with no row at all.
     */
    private int getSchemaVersion(Connection con) throws SQLException {
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM altelor_schema_version")) {
            if (rs.next()) {
                int v = rs.getInt(1);
                return rs.wasNull() ? 0 : v;
            }
            return 0;
        }
    }

    /**
     * Every CREATE uses IF NOT EXISTS and the version row is written last. If any step throws, the
     * version stays 0 and the next connect() reruns v1 without failing on tables that already
     * exist.
     */
    private void applyV1(Connection con) throws Exception {
        LOG.info("[AlteLor] Applying database schema v1...");

        // uuid is the primary key, so there is at most one row per player. savePlayer relies on
        // that key for its upsert.
        execute(con,
            "CREATE TABLE IF NOT EXISTS altelor_players (" +
            "uuid VARCHAR(36) NOT NULL PRIMARY KEY," +
            "name VARCHAR(16) NOT NULL," +
            "ip VARCHAR(45)," +
            "last_seen BIGINT NOT NULL," +
            "first_seen BIGINT NOT NULL)");

        // The dialect strings are fetched once and spliced into every CREATE below. A subclass
        // override changes the id and flag column types in all tables.
        String bool = boolType();
        String autoInc = autoIncrement();

        // These columns are shared by the ban, mute and warning tables, which lets one insert,
        // remove and read path serve all three. removed_at 0 means not removed, active defaults to
        // 1 on insert, and the queries treat a duration of -1 as never expiring.
        String punishmentCols =
            "id INTEGER NOT NULL PRIMARY KEY " + autoInc + "," +
            "uuid VARCHAR(36)," +
            "player_name VARCHAR(16)," +
            "ip VARCHAR(45)," +
            "reason TEXT NOT NULL," +
            "operator VARCHAR(16) NOT NULL," +
            "operator_uuid VARCHAR(36)," +
            "server VARCHAR(64) NOT NULL," +
            "created_at BIGINT NOT NULL," +
            "duration BIGINT NOT NULL," +
            "silent " + bool + " NOT NULL DEFAULT 0," +
            "template VARCHAR(64)," +
            "removed_by VARCHAR(16)," +
            "removed_by_uuid VARCHAR(36)," +
            "removed_reason TEXT," +
            "removed_at BIGINT NOT NULL DEFAULT 0," +
            "active " + bool + " NOT NULL DEFAULT 1";

        // The three tables are created with identical columns. Only the table name passed to the
        // shared helpers tells them apart.
        execute(con, "CREATE TABLE IF NOT EXISTS altelor_bans (" + punishmentCols + ")");
        execute(con, "CREATE TABLE IF NOT EXISTS altelor_mutes (" + punishmentCols + ")");
        execute(con, "CREATE TABLE IF NOT EXISTS altelor_warnings (" + punishmentCols + ")");

        // Kicks have no duration, removal or active columns. The history unions pad those
        // positions with constants so the columns still line up.
        execute(con,
            "CREATE TABLE IF NOT EXISTS altelor_kicks (" +
            "id INTEGER NOT NULL PRIMARY KEY " + autoInc + "," +
            "uuid VARCHAR(36)," +
            "player_name VARCHAR(16)," +
            "ip VARCHAR(45)," +
            "reason TEXT NOT NULL," +
            "operator VARCHAR(16) NOT NULL," +
            "operator_uuid VARCHAR(36)," +
            "server VARCHAR(64) NOT NULL," +
            "created_at BIGINT NOT NULL," +
            "silent " + bool + " NOT NULL DEFAULT 0," +
            "template VARCHAR(64))");

        // UNIQUE on token makes a second appeal with the same token fail on insert with an
        // SQLException. status defaults to PENDING, the value the pending queries filter on.
        execute(con,
            "CREATE TABLE IF NOT EXISTS altelor_appeals (" +
            "id INTEGER NOT NULL PRIMARY KEY " + autoInc + "," +
            "punishment_type VARCHAR(16) NOT NULL," +
            "punishment_id INT NOT NULL," +
            "player_uuid VARCHAR(36) NOT NULL," +
            "player_name VARCHAR(16) NOT NULL," +
            "reason TEXT NOT NULL," +
            "token VARCHAR(64) NOT NULL UNIQUE," +
            "status VARCHAR(16) NOT NULL DEFAULT 'PENDING'," +
            "handled_by VARCHAR(16)," +
            "handled_by_uuid VARCHAR(36)," +
            "response TEXT," +
            "handled_at BIGINT NOT NULL DEFAULT 0," +
            "created_at BIGINT NOT NULL)");

        // Indexes
        createIndexIfNotExists(con, "idx_bans_uuid",      "altelor_bans",     "uuid");
        // The ip index sits only on the ban table. The mute table gets a uuid index but none on
        // ip.
        createIndexIfNotExists(con, "idx_bans_ip",        "altelor_bans",     "ip");
        createIndexIfNotExists(con, "idx_mutes_uuid",     "altelor_mutes",    "uuid");
        createIndexIfNotExists(con, "idx_kicks_uuid",     "altelor_kicks",    "uuid");
        createIndexIfNotExists(con, "idx_warnings_uuid",  "altelor_warnings", "uuid");
        createIndexIfNotExists(con, "idx_players_name",   "altelor_players",  "name");

        // The version row is written only after every table and index statement above has
        // returned, so a recorded version 1 means all of them ran.
        execute(con, "INSERT INTO altelor_schema_version (version) VALUES (1)");
        LOG.info("[AlteLor] Schema v1 applied.");
    }

    // ── Dialect helpers ──────────────────────────────────────────────────

    protected String autoIncrement() { return "AUTO_INCREMENT"; }
    /**
     * These defaults produce MySQL-family column forms. The flag columns hold the 0 and 1 that
     * setBoolean writes and that the queries compare with active = 1.
     */
    protected String boolType()      { return "TINYINT(1)"; }

    /**
     * Every exception is swallowed, so migration goes on and v1 is still recorded even if an index
     * was not created. Because applyV1 does not run again once recorded, that index is never
     * retried.
     */
    protected void createIndexIfNotExists(Connection con, String indexName,
                                           String table, String column) {
        try {
            execute(con, "CREATE INDEX IF NOT EXISTS " + indexName
                + " ON " + table + " (" + column + ")");
        } catch (Exception ignored) {
            // Index creation failures are ignored
        }
    }

    /**
     * A plain Statement runs DDL that has no parameters. In this class it only ever receives SQL
     * built from fixed strings.
     */
    protected void execute(Connection con, String sql) throws SQLException {
        try (Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    // ── Player operations ────────────────────────────────────────────────

    @Override
    public void savePlayer(FluxPlayer p) throws Exception {
        // Acts as an upsert. A new uuid inserts all five values. An existing uuid updates name, ip
        // and last_seen but keeps the stored first_seen, which is not in the assignment list.
        // Example: a stored first_seen of 100 stays 100 when a later save passes 500.
        String sql = "INSERT INTO altelor_players (uuid, name, ip, last_seen, first_seen) " +
                     "VALUES (?, ?, ?, ?, ?) " +
                     onDuplicateKeyUpdate("name=VALUES(name), ip=VALUES(ip), last_seen=VALUES(last_seen)");
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // The player's UUID is converted directly, so it must not be null.
            ps.setString(1, p.getUUID().toString());
            ps.setString(2, p.getName());
            ps.setString(3, p.getIp());
            ps.setLong(4, p.getLastSeen());
            ps.setLong(5, p.getFirstSeen());
            ps.executeUpdate();
        }
    }

    @Override
    public FluxPlayer getPlayer(UUID uuid) throws Exception {
        // Returns null when no player has this uuid.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? playerFromRs(rs) : null;
            }
        }
    }

    @Override
    public FluxPlayer getPlayerByName(String name) throws Exception {
        // LOWER on both sides makes the match case-insensitive. If several rows match, the query
        // has no ORDER BY, so which row comes first is not fixed.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_players WHERE LOWER(name) = LOWER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? playerFromRs(rs) : null;
            }
        }
    }

    @Override
    public List<FluxPlayer> getAlts(String ip) throws Exception {
        List<FluxPlayer> result = new ArrayList<>();
        // Returns every player whose stored ip equals this one exactly, most recently seen first.
        // The list is empty when there are none.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_players WHERE ip = ? ORDER BY last_seen DESC")) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(playerFromRs(rs));
            }
        }
        return result;
    }

    /**
     * uuidFrom turns an unparseable stored uuid into null instead of failing the read.
     */
    private FluxPlayer playerFromRs(ResultSet rs) throws SQLException {
        return new FluxPlayer(
            uuidFrom(rs.getString("uuid")),
            rs.getString("name"),
            rs.getString("ip"),
            rs.getLong("last_seen"),
            rs.getLong("first_seen")
        );
    }

    // ── Ban operations ───────────────────────────────────────────────────

    @Override
    public int insertBan(Ban ban) throws Exception {
        // Returns the generated row id, or -1 if the driver returned no key.
        return insertPunishment("altelor_bans", ban);
    }

    @Override
    public void removeBan(int id, String removedBy, UUID removedByUUID, String reason) throws Exception {
        // The updated-row count from removePunishment is dropped here, so an unknown id passes
        // without an error.
        removePunishment("altelor_bans", id, removedBy, removedByUUID, reason);
    }

    @Override
    public Ban getBanById(int id) throws Exception {
        // Returns the row whatever its state, including removed or expired bans, and null when the
        // id is unknown.
        String sql = "SELECT * FROM altelor_bans WHERE id = ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? banFromRs(rs) : null;
            }
        }
    }

    @Override
    public Ban getActiveBan(UUID uuid) throws Exception {
        // Example for the expiry filter: with created_at 1000, duration 500 and now 1400, 1500 >
        // 1400 keeps the ban active. At now 1600 it has expired. A duration of -1 never expires.
        // If several rows match, the highest id wins.
        String sql = "SELECT * FROM altelor_bans " +
                     "WHERE uuid = ? AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY id DESC LIMIT 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            // The current time is read once per call and bound as the expiry cutoff.
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? banFromRs(rs) : null;
            }
        }
    }

    @Override
    public Ban getActiveIPBan(String ip) throws Exception {
        // uuid IS NULL limits the result to bans stored without a player uuid. A ban on a player
        // that also recorded an ip is not returned by this lookup.
        String sql = "SELECT * FROM altelor_bans " +
                     "WHERE ip = ? AND uuid IS NULL AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY id DESC LIMIT 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ip);
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? banFromRs(rs) : null;
            }
        }
    }

    @Override
    public List<Ban> getBanHistory(UUID uuid) throws Exception {
        List<Ban> result = new ArrayList<>();
        // Includes every ban for the player, removed and expired ones too, newest first.
        String sql = "SELECT * FROM altelor_bans WHERE uuid = ? ORDER BY created_at DESC";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(banFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public List<Ban> getActiveBans(int page, int perPage) throws Exception {
        List<Ban> result = new ArrayList<>();
        // Pages start at zero. Example: page 2 with perPage 10 becomes LIMIT 10 OFFSET 20, which
        // yields rows 21 to 30 of the active list.
        String sql = "SELECT * FROM altelor_bans " +
                     "WHERE active = 1 AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY created_at DESC " + limitOffset(perPage, page * perPage);
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(banFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public int countActiveBans() throws Exception {
        // Uses the same active and expiry filter as getActiveBans, so the count matches that
        // list's total at the moment it runs.
        return countActive("altelor_bans");
    }

    // ── Mute operations ──────────────────────────────────────────────────

    @Override
    public int insertMute(Mute mute) throws Exception {
        // Returns the generated row id, or -1 if the driver returned no key.
        return insertPunishment("altelor_mutes", mute);
    }

    @Override
    public void removeMute(int id, String removedBy, UUID removedByUUID, String reason) throws Exception {
        // As with removeBan, an unknown id updates nothing and raises no error.
        removePunishment("altelor_mutes", id, removedBy, removedByUUID, reason);
    }

    @Override
    public Mute getMuteById(int id) throws Exception {
        // Returns the row whatever its state, or null when the id is unknown.
        String sql = "SELECT * FROM altelor_mutes WHERE id = ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? muteFromRs(rs) : null;
            }
        }
    }

    @Override
    public Mute getActiveMute(UUID uuid) throws Exception {
        // The same active and expiry rule as getActiveBan; if several mutes match, the one with
        // the highest id wins.
        String sql = "SELECT * FROM altelor_mutes " +
                     "WHERE uuid = ? AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY id DESC LIMIT 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? muteFromRs(rs) : null;
            }
        }
    }

    @Override
    public Mute getActiveIPMute(String ip) throws Exception {
        // Matches only mutes stored without a player uuid, the same split as getActiveIPBan.
        String sql = "SELECT * FROM altelor_mutes " +
                     "WHERE ip = ? AND uuid IS NULL AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY id DESC LIMIT 1";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, ip);
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? muteFromRs(rs) : null;
            }
        }
    }

    @Override
    public List<Mute> getMuteHistory(UUID uuid) throws Exception {
        List<Mute> result = new ArrayList<>();
        // Includes every mute for the player, removed and expired ones too, newest first.
        String sql = "SELECT * FROM altelor_mutes WHERE uuid = ? ORDER BY created_at DESC";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(muteFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public List<Mute> getActiveMutes(int page, int perPage) throws Exception {
        List<Mute> result = new ArrayList<>();
        // Same zero-based paging as getActiveBans: offset = page * perPage.
        String sql = "SELECT * FROM altelor_mutes " +
                     "WHERE active = 1 AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY created_at DESC " + limitOffset(perPage, page * perPage);
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(muteFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public int countActiveMutes() throws Exception {
        // Uses the same active and expiry filter as getActiveMutes.
        return countActive("altelor_mutes");
    }

    // ── Kick operations ──────────────────────────────────────────────────

    @Override
    public int insertKick(Kick kick) throws Exception {
        // Kicks are stored without duration or active state, so there is nothing to expire or
        // remove later.
        String sql = "INSERT INTO altelor_kicks " +
                     "(uuid, player_name, ip, reason, operator, operator_uuid, server, created_at, silent, template) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // uuidStr keeps a missing player or operator UUID as SQL NULL instead of failing.
            ps.setString(1, uuidStr(kick.getUUID()));
            ps.setString(2, kick.getPlayerName());
            ps.setString(3, kick.getIp());
            ps.setString(4, kick.getReason());
            ps.setString(5, kick.getOperator());
            ps.setString(6, uuidStr(kick.getOperatorUUID()));
            ps.setString(7, kick.getServer());
            ps.setLong(8, kick.getCreatedAt());
            ps.setBoolean(9, kick.isSilent());
            ps.setString(10, kick.getTemplate());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Returns the generated row id, or -1 if the driver returned no key.
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    @Override
    public List<Kick> getKickHistory(UUID uuid) throws Exception {
        List<Kick> result = new ArrayList<>();
        // Returns every kick for the player, newest first, read through kickFromRs.
        String sql = "SELECT * FROM altelor_kicks WHERE uuid = ? ORDER BY created_at DESC";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(kickFromRs(rs));
            }
        }
        return result;
    }

    // ── Warning operations ───────────────────────────────────────────────

    @Override
    public int insertWarning(Warning warning) throws Exception {
        // Returns the generated row id, or -1 if the driver returned no key.
        return insertPunishment("altelor_warnings", warning);
    }

    @Override
    public void removeWarning(int id, String removedBy, UUID removedByUUID) throws Exception {
        // Warnings are removed without a reason, so removed_reason stays NULL. An unknown id is a
        // failed removal.
        if (removePunishment("altelor_warnings", id, removedBy, removedByUUID, null) == 0) {
            throw new SQLException("No warning #" + id);
        }
    }

    @Override
    public List<Warning> getActiveWarnings(UUID uuid) throws Exception {
        List<Warning> result = new ArrayList<>();
        // Returns every warning still in force for the player, newest first, under the same active
        // and expiry rule as bans.
        String sql = "SELECT * FROM altelor_warnings " +
                     "WHERE uuid = ? AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?) " +
                     "ORDER BY created_at DESC";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(warningFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public List<Warning> getWarningHistory(UUID uuid) throws Exception {
        List<Warning> result = new ArrayList<>();
        String sql = "SELECT * FROM altelor_warnings WHERE uuid = ? ORDER BY created_at DESC";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(warningFromRs(rs));
            }
        }
        return result;
    }

    @Override
    public int countActiveWarnings(UUID uuid) throws Exception {
        // Uses the same filter as getActiveWarnings, but counts the rows in the database instead
        // of loading them.
        String sql = "SELECT COUNT(*) FROM altelor_warnings " +
                     "WHERE uuid = ? AND active = 1 " +
                     "AND (duration = -1 OR created_at + duration > ?)";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row. The 0 fallback only covers a driver that
                // returns none.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    // ── Appeal operations ────────────────────────────────────────────────

    @Override
    public int insertAppeal(Appeal appeal) throws Exception {
        // status is written explicitly, so the column default does not apply here. The handled_*
        // columns are left at NULL or 0 until updateAppealStatus fills them.
        String sql = "INSERT INTO altelor_appeals " +
                     "(punishment_type, punishment_id, player_uuid, player_name, reason, token, status, created_at) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // The enum's name() is stored as text. appealFromRs reverses it with valueOf, so
            // renaming an enum constant stops existing rows from loading.
            ps.setString(1, appeal.getPunishmentType().name());
            ps.setInt(2, appeal.getPunishmentId());
            // The player UUID is converted directly and the column is NOT NULL, so it must be
            // present.
            ps.setString(3, appeal.getPlayerUUID().toString());
            ps.setString(4, appeal.getPlayerName());
            ps.setString(5, appeal.getReason());
            ps.setString(6, appeal.getToken());
            ps.setString(7, appeal.getStatus().name());
            ps.setLong(8, appeal.getCreatedAt());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Returns the generated row id, or -1 if the driver returned no key.
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    @Override
    public Appeal getAppeal(int id) throws Exception {
        // Returns null when no appeal has this id.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_appeals WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? appealFromRs(rs) : null;
            }
        }
    }

    @Override
    public Appeal getAppealByToken(String token) throws Exception {
        // token is UNIQUE, so at most one row can match; returns null when none does.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_appeals WHERE token = ?")) {
            ps.setString(1, token);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? appealFromRs(rs) : null;
            }
        }
    }

    @Override
    public List<Appeal> getPendingAppeals() throws Exception {
        List<Appeal> result = new ArrayList<>();
        // Oldest first, so the longest-waiting appeal comes first. There is no paging, so every
        // pending row is loaded.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(
                 "SELECT * FROM altelor_appeals WHERE status = 'PENDING' ORDER BY created_at ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) result.add(appealFromRs(rs));
        }
        return result;
    }

    @Override
    public List<Appeal> getAllAppeals(int page, int perPage) throws Exception {
        List<Appeal> result = new ArrayList<>();
        // Covers every status, newest first, with the same zero-based paging as the other list
        // queries.
        String sql = "SELECT * FROM altelor_appeals ORDER BY created_at DESC " +
                     limitOffset(perPage, page * perPage);
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) result.add(appealFromRs(rs));
        }
        return result;
    }

    @Override
    public void updateAppealStatus(int id, Appeal.Status status, String handledBy,
                                   UUID handledByUUID, String response, long handledAt) throws Exception {
        // Overwrites the handling fields whatever the current status is. An unknown id changes
        // nothing and raises no error. The handled time comes from the caller, not the clock.
        String sql = "UPDATE altelor_appeals " +
                     "SET status=?, handled_by=?, handled_by_uuid=?, response=?, handled_at=? " +
                     "WHERE id=?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, status.name());
            ps.setString(2, handledBy);
            // A null handler UUID is stored as SQL NULL.
            ps.setString(3, uuidStr(handledByUUID));
            ps.setString(4, response);
            ps.setLong(5, handledAt);
            ps.setInt(6, id);
            ps.executeUpdate();
        }
    }

    @Override
    public boolean hasOpenAppeal(UUID playerUUID, int punishmentId) throws Exception {
        // An appeal counts as open while its status is PENDING. Matching uses only the player and
        // the punishment id; punishment_type is not part of the filter.
        String sql = "SELECT 1 FROM altelor_appeals " +
                     "WHERE player_uuid=? AND punishment_id=? AND status='PENDING'";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, playerUUID.toString());
            ps.setInt(2, punishmentId);
            try (ResultSet rs = ps.executeQuery()) {
                // True as soon as at least one matching row exists.
                return rs.next();
            }
        }
    }

    // ── History queries ──────────────────────────────────────────────────

    @Override
    public List<Punishment> getHistory(UUID uuid, int page, int perPage) throws Exception {
        List<Punishment> results = new ArrayList<>();
        String uuidStr = uuid.toString();
        // UNION ALL needs the same column count and order in each branch. The result takes its
        // column names from the first SELECT, which is why only that branch aliases type. ORDER BY
        // and LIMIT apply to the combined rows, so one page can mix all four tables. Kick rows are
        // padded with duration -1, NULL removal fields, removed_at 0 and active 1.
        String sql =
            "SELECT 'BAN' AS type, id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_bans WHERE uuid = ? " +
            "UNION ALL " +
            "SELECT 'MUTE', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_mutes WHERE uuid = ? " +
            "UNION ALL " +
            "SELECT 'KICK', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, -1, silent, template, NULL, NULL, NULL, 0, 1 " +
            "FROM altelor_kicks WHERE uuid = ? " +
            "UNION ALL " +
            "SELECT 'WARN', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_warnings WHERE uuid = ? " +
            "ORDER BY created_at DESC " + limitOffset(perPage, page * perPage);

        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            // There are four placeholders, one per branch, bound in order with the same uuid.
            ps.setString(1, uuidStr);
            ps.setString(2, uuidStr);
            ps.setString(3, uuidStr);
            ps.setString(4, uuidStr);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) results.add(punishmentFromUnionRs(rs));
            }
        }
        return results;
    }

    @Override
    public List<Punishment> getStaffHistory(UUID operatorUUID, int page, int perPage) throws Exception {
        List<Punishment> results = new ArrayList<>();
        String opStr = operatorUUID.toString();
        // The same union as getHistory, filtered by operator_uuid. Rows stored with a NULL
        // operator_uuid never match.
        String sql =
            "SELECT 'BAN' AS type, id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_bans WHERE operator_uuid = ? " +
            "UNION ALL " +
            "SELECT 'MUTE', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_mutes WHERE operator_uuid = ? " +
            "UNION ALL " +
            "SELECT 'KICK', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, -1, silent, template, NULL, NULL, NULL, 0, 1 " +
            "FROM altelor_kicks WHERE operator_uuid = ? " +
            "UNION ALL " +
            "SELECT 'WARN', id, uuid, player_name, ip, reason, operator, operator_uuid, server, " +
            "       created_at, duration, silent, template, removed_by, removed_by_uuid, removed_reason, removed_at, active " +
            "FROM altelor_warnings WHERE operator_uuid = ? " +
            "ORDER BY created_at DESC " + limitOffset(perPage, page * perPage);

        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, opStr);
            ps.setString(2, opStr);
            ps.setString(3, opStr);
            ps.setString(4, opStr);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) results.add(punishmentFromUnionRs(rs));
            }
        }
        return results;
    }

    @Override
    public int countHistory(UUID uuid) throws Exception {
        String uuidStr = uuid.toString();
        // Adds four scalar subqueries into one row. Example: 2 bans, 0 mutes, 3 kicks and 1
        // warning give a total of 6, which sizes the pages of getHistory.
        String sql =
            "SELECT (" +
            "  (SELECT COUNT(*) FROM altelor_bans WHERE uuid = ?) + " +
            "  (SELECT COUNT(*) FROM altelor_mutes WHERE uuid = ?) + " +
            "  (SELECT COUNT(*) FROM altelor_kicks WHERE uuid = ?) + " +
            "  (SELECT COUNT(*) FROM altelor_warnings WHERE uuid = ?)" +
            ") AS total";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuidStr);
            ps.setString(2, uuidStr);
            ps.setString(3, uuidStr);
            ps.setString(4, uuidStr);
            try (ResultSet rs = ps.executeQuery()) {
                // Reads the sum through its alias. The 0 fallback only covers a driver that
                // returns no row.
                return rs.next() ? rs.getInt("total") : 0;
            }
        }
    }

    @Override
    public int countBanHistory(UUID uuid) throws Exception {
        return countTableByUUID("altelor_bans", uuid);
    }

    @Override
    public int countMuteHistory(UUID uuid) throws Exception {
        return countTableByUUID("altelor_mutes", uuid);
    }

    @Override
    public int countKickHistory(UUID uuid) throws Exception {
        return countTableByUUID("altelor_kicks", uuid);
    }

    @Override
    public int countWarnHistory(UUID uuid) throws Exception {
        return countTableByUUID("altelor_warnings", uuid);
    }

    /**
     * The table name is concatenated into the SQL. It is only ever passed one of the four fixed
     * table names from the methods above.
     */
    private int countTableByUUID(String table, UUID uuid) throws Exception {
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE uuid = ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    // ── Shared helpers ───────────────────────────────────────────────────

    protected int insertPunishment(String table, Punishment p) throws Exception {
        // active and the removal columns are left out, so their defaults apply: every new row
        // starts with active 1 and removed_at 0.
        String sql = "INSERT INTO " + table +
                     " (uuid, player_name, ip, reason, operator, operator_uuid, server, created_at, duration, silent, template) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // uuidStr stores a missing player UUID as NULL. Those rows are the ones the IP lookups
            // select with uuid IS NULL.
            ps.setString(1, uuidStr(p.getUUID()));
            ps.setString(2, p.getPlayerName());
            ps.setString(3, p.getIp());
            ps.setString(4, p.getReason());
            ps.setString(5, p.getOperator());
            ps.setString(6, uuidStr(p.getOperatorUUID()));
            ps.setString(7, p.getServer());
            ps.setLong(8, p.getCreatedAt());
            // The duration is stored as given. The active queries treat -1 as permanent and
            // otherwise add it to created_at.
            ps.setLong(9, p.getDuration());
            ps.setBoolean(10, p.isSilent());
            ps.setString(11, p.getTemplate());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Returns the generated row id, or -1 if the driver returned no key.
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    protected int removePunishment(String table, int id, String removedBy, UUID removedByUUID, String reason) throws Exception {
        // Does not check the current state. Removing an already removed entry overwrites who
        // removed it and when, and an unknown id updates nothing. Returns the rows updated.
        String sql = "UPDATE " + table + " SET active=0, removed_by=?, removed_by_uuid=?, " +
                     "removed_reason=?, removed_at=? WHERE id=?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, removedBy);
            ps.setString(2, uuidStr(removedByUUID));
            ps.setString(3, reason);
            // The removal time comes from the clock, which is always above 0, so applyRemoval will
            // later treat the row as removed.
            ps.setLong(4, System.currentTimeMillis());
            ps.setInt(5, id);
            return ps.executeUpdate();
        }
    }

    private int countActive(String table) throws Exception {
        // The same expiry rule as the list queries. Example: with now 2000, a row with created_at
        // 1000 and duration 500 is not counted, and a row with duration -1 is.
        String sql = "SELECT COUNT(*) FROM " + table +
                     " WHERE active = 1 AND (duration = -1 OR created_at + duration > ?)";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setLong(1, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Columns are read by name, so this works both on plain table rows and on history union rows,
     * whose names come from the first branch.
     */
    protected Ban banFromRs(ResultSet rs) throws SQLException {
        Ban ban = Ban.builder()
            .id(rs.getInt("id"))
            .uuid(uuidFrom(rs.getString("uuid")))
            .playerName(rs.getString("player_name"))
            .ip(rs.getString("ip"))
            .reason(rs.getString("reason"))
            .operator(rs.getString("operator"))
            .operatorUUID(uuidFrom(rs.getString("operator_uuid")))
            .server(rs.getString("server"))
            .createdAt(rs.getLong("created_at"))
            .duration(rs.getLong("duration"))
            .silent(rs.getBoolean("silent"))
            .template(rs.getString("template"))
            .build();
        // Adds removal details only when removed_at shows the row was removed.
        applyRemoval(ban, rs);
        return ban;
    }

    protected Mute muteFromRs(ResultSet rs) throws SQLException {
        // Same column mapping as banFromRs, applied to mute rows.
        Mute mute = Mute.builder()
            .id(rs.getInt("id"))
            .uuid(uuidFrom(rs.getString("uuid")))
            .playerName(rs.getString("player_name"))
            .ip(rs.getString("ip"))
            .reason(rs.getString("reason"))
            .operator(rs.getString("operator"))
            .operatorUUID(uuidFrom(rs.getString("operator_uuid")))
            .server(rs.getString("server"))
            .createdAt(rs.getLong("created_at"))
            .duration(rs.getLong("duration"))
            .silent(rs.getBoolean("silent"))
            .template(rs.getString("template"))
            .build();
        // Adds removal details only when removed_at shows the row was removed.
        applyRemoval(mute, rs);
        return mute;
    }

    /**
     * Does not read duration, active or removal columns. These do not exist in altelor_kicks, and
     * the union fills them only to keep the columns aligned.
     */
    protected Kick kickFromRs(ResultSet rs) throws SQLException {
        return Kick.builder()
            .id(rs.getInt("id"))
            .uuid(uuidFrom(rs.getString("uuid")))
            .playerName(rs.getString("player_name"))
            .ip(rs.getString("ip"))
            .reason(rs.getString("reason"))
            .operator(rs.getString("operator"))
            .operatorUUID(uuidFrom(rs.getString("operator_uuid")))
            .server(rs.getString("server"))
            .createdAt(rs.getLong("created_at"))
            .silent(rs.getBoolean("silent"))
            .template(rs.getString("template"))
            .build();
    }

    protected Warning warningFromRs(ResultSet rs) throws SQLException {
        // Same column mapping as banFromRs, applied to warning rows.
        Warning w = Warning.builder()
            .id(rs.getInt("id"))
            .uuid(uuidFrom(rs.getString("uuid")))
            .playerName(rs.getString("player_name"))
            .ip(rs.getString("ip"))
            .reason(rs.getString("reason"))
            .operator(rs.getString("operator"))
            .operatorUUID(uuidFrom(rs.getString("operator_uuid")))
            .server(rs.getString("server"))
            .createdAt(rs.getLong("created_at"))
            .duration(rs.getLong("duration"))
            .silent(rs.getBoolean("silent"))
            .template(rs.getString("template"))
            .build();
        // Adds removal details only when removed_at shows the row was removed.
        applyRemoval(w, rs);
        return w;
    }

    protected Appeal appealFromRs(ResultSet rs) throws SQLException {
        return Appeal.builder()
            .id(rs.getInt("id"))
            .punishmentType(PunishmentType.valueOf(rs.getString("punishment_type")))
            .punishmentId(rs.getInt("punishment_id"))
            .playerUUID(uuidFrom(rs.getString("player_uuid")))
            .playerName(rs.getString("player_name"))
            .reason(rs.getString("reason"))
            .token(rs.getString("token"))
            .status(Appeal.Status.valueOf(rs.getString("status")))
            .handledBy(rs.getString("handled_by"))
            .handledByUUID(uuidFrom(rs.getString("handled_by_uuid")))
            .response(rs.getString("response"))
            .handledAt(rs.getLong("handled_at"))
            .createdAt(rs.getLong("created_at"))
            .build();
    }

    /**
     * Picks the row mapper from the type literal each union branch selects. The literals here must
     * match those in the SQL strings exactly.
     */
    protected Punishment punishmentFromUnionRs(ResultSet rs) throws SQLException {
        String type = rs.getString("type");
        // A null type would make the switch throw a NullPointerException, so it is turned into a
        // clearer error here.
        if (type == null) throw new IllegalStateException("NULL punishment type in union result");
        return switch (type) {
            case "BAN"  -> banFromRs(rs);
            case "MUTE" -> muteFromRs(rs);
            case "KICK" -> kickFromRs(rs);
            case "WARN" -> warningFromRs(rs);
            default     -> throw new IllegalStateException("Unknown punishment type: " + type);
        };
    }

    private void applyRemoval(Punishment p, ResultSet rs) throws SQLException {
        // removed_at defaults to 0 and removePunishment always writes the current time. A value
        // above 0 is therefore the sign of a removed row.
        long removedAt = rs.getLong("removed_at");
        if (removedAt > 0) {
            String removedBy = rs.getString("removed_by");
            // A removed row with no stored remover is labelled "Unknown", so callers always get a
            // name.
            p.setRemovedBy(
                removedBy != null ? removedBy : "Unknown",
                uuidFrom(rs.getString("removed_by_uuid")),
                rs.getString("removed_reason"),
                removedAt);
        }
    }

    // ── Small SQL dialect helpers ────────────────────────────────────────

    protected String limitOffset(int limit, int offset) {
        // Both numbers are concatenated rather than bound as parameters. Example: limitOffset(10,
        // 20) gives "LIMIT 10 OFFSET 20".
        return "LIMIT " + limit + " OFFSET " + offset;
    }

    /**
     * savePlayer passes assignments in VALUES(col) form, so a subclass override of this helper
     * must accept that form or rebuild it.
     */
    protected String onDuplicateKeyUpdate(String assignments) {
        // MySQL/MariaDB syntax
        return "ON DUPLICATE KEY UPDATE " + assignments;
    }

    // ── UUID helpers ─────────────────────────────────────────────────────

    protected static String uuidStr(UUID uuid) {
        // Lets nullable UUID fields map to SQL NULL instead of throwing.
        return uuid == null ? null : uuid.toString();
    }

    protected static UUID uuidFrom(String s) {
        // Null, empty and unparseable text all come back as null, so a bad stored value never
        // fails a row read.
        try { return (s == null || s.isEmpty()) ? null : UUID.fromString(s); }
        catch (IllegalArgumentException e) { return null; }
    }
}
