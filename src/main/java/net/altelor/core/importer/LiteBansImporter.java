/*
 * Copies player records and punishments from LiteBans tables, read over the inherited JDBC
 * connection, into this plugin's Database. doImport runs five stages in a fixed order: players
 * from litebans_history, then bans, mutes, kicks and warnings, all counted in one shared
 * ImportResult. Each stage catches its own failures. A missing table or failed query adds one
 * error and a log line, and the later stages still run. Inside a stage, a bad row is counted and
 * the loop moves on. Punishment rows get fixed labels for a blank reason or operator, the server
 * "imported", and a duration worked out from the time and until columns; rows marked inactive are
 * inserted and then removed again.
 */
package net.altelor.core.importer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import net.altelor.core.AlteLorCore;
import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

/**
 * Importador para bases de datos LiteBans.
 *
 * Tablas LiteBans: litebans_bans, litebans_mutes, litebans_kicks,
 *                  litebans_warnings, litebans_history.
 */
public class LiteBansImporter extends AbstractJdbcImporter {

    @Override
    public String getSourceName() {
        return "LiteBans";
    }

    @Override
    protected String configKey() {
        return "litebans";
    }

    @Override
    protected ImportResult doImport() throws Exception {
        ImportResult result = new ImportResult();
        // The database is fetched once and passed to the four punishment stages, while
        // importPlayers calls db() itself.
        Database db = db();

        // Each stage returns normally even when its table fails, because every import method
        // catches its own exceptions, so all five always run in this order.
        importPlayers(result);
        importBans(result, db);
        importMutes(result, db);
        importKicks(result, db);
        importWarnings(result, db);

        return result;
    }

    // ── Players ───────────────────────────────────────────────────────────────

    private void importPlayers(ImportResult result) {
        // Rows are read oldest first, so a uuid that appears in several history rows is saved once
        // per row with its newest row last; each save counts as one player, so the player count is
        // per row, not per unique uuid.
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT uuid, name, ip, date FROM litebans_history ORDER BY date ASC")) {
            while (rs.next()) {
                String uuidStr = getString(rs, "uuid");
                String name    = getString(rs, "name");
                String ip      = getString(rs, "ip");
                // The current time is supplied as the default for a row whose date is missing.
                long   date    = getLong(rs, "date", System.currentTimeMillis());
                // A row with an empty uuid or name counts as skipped, not as an error.
                if (uuidStr.isEmpty() || name.isEmpty()) { result.addSkipped(); continue; }
                try {
                    // A malformed uuid makes UUID.fromString throw IllegalArgumentException, which
                    // is caught just below as an error for this row only.
                    UUID uuid = UUID.fromString(uuidStr);
                    // The one history timestamp is passed for both time arguments of FluxPlayer.
                    FluxPlayer fp = new FluxPlayer(uuid, name, ip, date, date);
                    db().savePlayer(fp);
                    result.addPlayer();
                } catch (Exception e) {
                    result.addError();
                    result.log("Player skip (" + name + "): " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reached when the query or the cursor itself fails, for example when litebans_history
            // does not exist; this counts as one error however many rows were left.
            result.addError();
            result.log("litebans_history error: " + e.getMessage());
        }
    }

    // ── Bans ──────────────────────────────────────────────────────────────────

    private void importBans(ImportResult result, Database db) {
        // There is no WHERE clause, so both active and inactive bans are read, and lifted or
        // expired bans are imported as history too.
        String sql = "SELECT uuid, ip, reason, banned_by_name, removed_by_name, removed_by_date, " +
                     "time, until, active, silent FROM litebans_bans";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String uuidStr = getString(rs, "uuid");
                    // An empty uuid counts as skipped, and the rest of that row is not read.
                    if (uuidStr.isEmpty()) { result.addSkipped(); continue; }
                    UUID   uuid  = UUID.fromString(uuidStr);
                    String reason = getString(rs, "reason");
                    String op     = getString(rs, "banned_by_name");
                    long   time   = getLong(rs, "time", System.currentTimeMillis());
                    // -1 is the default for a missing until, and the duration rule below treats it
                    // as permanent.
                    long   until  = getLong(rs, "until", -1);
                    boolean active = getBoolean(rs, "active");
                    boolean silent = getBoolean(rs, "silent");

                    // An until of 0 or less maps to -1, the exact value Punishment.isPermanent
                    // checks. Otherwise the length is until minus time: time 1000000 and until
                    // 1600000 give 600000 ms, so createdAt + duration reproduces the LiteBans
                    // expiry instant.
                    long duration = (until <= 0) ? -1 : until - time;

                    // The player name comes from resolveName, with the raw uuid string as
                    // fallback. A blank reason or operator is replaced with a fixed import label.
                    Ban ban = Ban.builder()
                            .uuid(uuid)
                            .playerName(resolveName(uuid, uuidStr))
                            .ip(getString(rs, "ip"))
                            .reason(reason.isEmpty() ? "Imported from LiteBans" : reason)
                            .operator(op.isEmpty() ? "LiteBans" : op)
                            .server("imported")
                            .createdAt(time)
                            .duration(duration)
                            .silent(silent)
                            .build();

                    // An inactive ban is inserted and then removed under its new id, so it is
                    // stored as a lifted punishment. When insertBan returns 0 or less, the removal
                    // is skipped but the ban is still counted below.
                    int id = db.insertBan(ban);
                    if (!active && id > 0) {
                        String removedBy = getString(rs, "removed_by_name");
                        // The remover falls back to "imported" when LiteBans has no name; both
                        // trailing arguments are passed as null.
                        db.removeBan(id, removedBy.isEmpty() ? "imported" : removedBy, null, null);
                    }
                    result.addBan();
                } catch (Exception e) {
                    // A failure in one row, such as a bad uuid or a failed insert, counts one
                    // error and the loop continues with the next row.
                    result.addError();
                    result.log("Ban error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reached when the query or cursor fails; the whole table then counts as a single
            // error.
            result.addError();
            result.log("litebans_bans error: " + e.getMessage());
        }
    }

    // ── Mutes ─────────────────────────────────────────────────────────────────

    private void importMutes(ImportResult result, Database db) {
        // Row handling is the same as in importBans, applied to litebans_mutes and stored through
        // the mute methods of Database.
        String sql = "SELECT uuid, ip, reason, banned_by_name, removed_by_name, removed_by_date, " +
                     "time, until, active, silent FROM litebans_mutes";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String uuidStr = getString(rs, "uuid");
                    if (uuidStr.isEmpty()) { result.addSkipped(); continue; }
                    UUID   uuid  = UUID.fromString(uuidStr);
                    String reason = getString(rs, "reason");
                    String op     = getString(rs, "banned_by_name");
                    long   time   = getLong(rs, "time", System.currentTimeMillis());
                    long   until  = getLong(rs, "until", -1);
                    boolean active = getBoolean(rs, "active");
                    boolean silent = getBoolean(rs, "silent");
                    // Same rule as for bans: an until of 0 or less gives the permanent value -1.
                    long duration  = (until <= 0) ? -1 : until - time;

                    Mute mute = Mute.builder()
                            .uuid(uuid)
                            .playerName(resolveName(uuid, uuidStr))
                            .ip(getString(rs, "ip"))
                            .reason(reason.isEmpty() ? "Imported from LiteBans" : reason)
                            .operator(op.isEmpty() ? "LiteBans" : op)
                            .server("imported")
                            .createdAt(time)
                            .duration(duration)
                            .silent(silent)
                            .build();

                    // An inactive mute is removed right after insert, and only when the returned
                    // id is positive.
                    int id = db.insertMute(mute);
                    if (!active && id > 0) {
                        String removedBy = getString(rs, "removed_by_name");
                        db.removeMute(id, removedBy.isEmpty() ? "imported" : removedBy, null, null);
                    }
                    result.addMute();
                } catch (Exception e) {
                    result.addError();
                    result.log("Mute error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            result.addError();
            result.log("litebans_mutes error: " + e.getMessage());
        }
    }

    // ── Kicks ─────────────────────────────────────────────────────────────────

    private void importKicks(ImportResult result, Database db) {
        // Kicks have no until or active columns. No duration is set, so the builder default of -1
        // applies, and nothing is removed after insert.
        String sql = "SELECT uuid, ip, reason, banned_by_name, time, silent FROM litebans_kicks";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String uuidStr = getString(rs, "uuid");
                    if (uuidStr.isEmpty()) { result.addSkipped(); continue; }
                    UUID   uuid  = UUID.fromString(uuidStr);
                    String reason = getString(rs, "reason");
                    String op     = getString(rs, "banned_by_name");
                    long   time   = getLong(rs, "time", System.currentTimeMillis());

                    Kick kick = Kick.builder()
                            .uuid(uuid)
                            .playerName(resolveName(uuid, uuidStr))
                            .ip(getString(rs, "ip"))
                            .reason(reason.isEmpty() ? "Imported from LiteBans" : reason)
                            .operator(op.isEmpty() ? "LiteBans" : op)
                            .server("imported")
                            .createdAt(time)
                            .silent(getBoolean(rs, "silent"))
                            .build();

                    db.insertKick(kick);
                    result.addKick();
                } catch (Exception e) {
                    result.addError();
                    result.log("Kick error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            result.addError();
            result.log("litebans_kicks error: " + e.getMessage());
        }
    }

    // ── Warnings ──────────────────────────────────────────────────────────────

    private void importWarnings(ImportResult result, Database db) {
        // Warnings carry until and active like bans, so they get a derived duration and can be
        // removed after insert.
        String sql = "SELECT uuid, ip, reason, banned_by_name, removed_by_name, " +
                     "time, until, active, silent FROM litebans_warnings";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String uuidStr = getString(rs, "uuid");
                    if (uuidStr.isEmpty()) { result.addSkipped(); continue; }
                    UUID   uuid  = UUID.fromString(uuidStr);
                    String reason = getString(rs, "reason");
                    String op     = getString(rs, "banned_by_name");
                    long   time   = getLong(rs, "time", System.currentTimeMillis());
                    long   until  = getLong(rs, "until", -1);
                    boolean active = getBoolean(rs, "active");
                    boolean silent = getBoolean(rs, "silent");
                    long duration  = (until <= 0) ? -1 : until - time;

                    Warning warn = Warning.builder()
                            .uuid(uuid)
                            .playerName(resolveName(uuid, uuidStr))
                            .ip(getString(rs, "ip"))
                            .reason(reason.isEmpty() ? "Imported from LiteBans" : reason)
                            .operator(op.isEmpty() ? "LiteBans" : op)
                            .server("imported")
                            .createdAt(time)
                            .duration(duration)
                            .silent(silent)
                            .build();

                    int id = db.insertWarning(warn);
                    if (!active && id > 0) {
                        String removedBy = getString(rs, "removed_by_name");
                        // removeWarning takes one argument fewer than removeBan and removeMute:
                        // only the id, the remover name and a single null.
                        db.removeWarning(id, removedBy.isEmpty() ? "imported" : removedBy, null);
                    }
                    result.addWarning();
                } catch (Exception e) {
                    result.addError();
                    result.log("Warning error: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            result.addError();
            result.log("litebans_warnings error: " + e.getMessage());
        }
    }

    /** Intenta resolver el nombre conocido del jugador; si no, devuelve el fallback. */
    private String resolveName(UUID uuid, String fallback) {
        try {
            // Looks the uuid up in the running core's player manager. A null result returns the
            // fallback, and so does any exception thrown while getting the instance, the manager
            // or the player. The punishment stages pass the raw uuid string as that fallback.
            FluxPlayer fp = AlteLorCore.getInstance().getPlayerManager().getPlayer(uuid);
            return fp == null ? fallback : fp.getName();
        } catch (Exception e) {
            return fallback;
        }
    }
}
