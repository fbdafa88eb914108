/*
 * Copies BanManager punishments into the plugin's Database in two stages. BanManager rows point at
 * players by integer id, so doImport first reads bm_players into playerCache and then walks the
 * ban, mute, kick and warning tables, resolving each player_id and actor_id through that cache.
 * Timestamps come in seconds and are multiplied by 1000 before use. Inactive bans, mutes and
 * warnings are inserted and then removed as expired. Each table method catches its own failures
 * into the shared ImportResult, so one failing table does not stop the rest.
 */
package net.altelor.core.importer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

/**
 * Imports data from BanManager's database.
 * BanManager refers to players by INT ids — we load a player cache first.
 */
public class BanManagerImporter extends AbstractJdbcImporter {

    // playerId -> [uuidStr, name, ip]
    private final Map<Integer, String[]> playerCache = new HashMap<>();

    @Override public String getSourceName() { return "BanManager"; }
    /**
     * The lower-case key ImportManager uses to choose this importer.
     */
    @Override protected String configKey()   { return "banmanager"; }

    @Override
    protected ImportResult doImport() throws Exception {
        ImportResult result = new ImportResult();
        Database db = db();
        // Must run first: if it fails, the cache stays empty, every target resolves to an empty
        // UUID, and every row in the four tables is skipped.
        loadPlayerCache(result);
        importBans(result, db);
        importMutes(result, db);
        importKicks(result, db);
        importWarnings(result, db);
        return result;
    }

    private void loadPlayerCache(ImportResult result) {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, name, uuid, ip FROM bm_players")) {
            while (rs.next()) {
                // A missing id is read as 0, and a later row with the same id overwrites the
                // earlier entry.
                playerCache.put(getInt(rs, "id", 0),
                        new String[]{ getString(rs, "uuid"), getString(rs, "name"), getString(rs, "ip") });
            }
            log.info("[AlteLor-Import] BanManager player cache: " + playerCache.size());
        } catch (Exception e) {
            result.addError();
            result.log("bm_players load failed: " + e.getMessage());
        }
    }

    private String[] player(int id) {
        String[] p = playerCache.get(id);
        // Unknown ids get an empty UUID, so a target row is skipped. An unknown actor gets the
        // name "Unknown", which is not empty and so becomes the operator instead of the
        // "BanManager" fallback.
        return p != null ? p : new String[]{"", "Unknown", ""};
    }

    private void importBans(ImportResult result, Database db) {
        String sql = "SELECT player_id, actor_id, reason, expires, created, active FROM bm_player_bans";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String[] target = player(getInt(rs, "player_id", 0));
                    String[] actor  = player(getInt(rs, "actor_id", 0));
                    // An empty UUID, whether stored that way or from an unknown id, skips the row
                    // before any parsing.
                    if (target[0].isEmpty()) { result.addSkipped(); continue; }
                    UUID uuid;
                    // Any parse failure, not only IllegalArgumentException, counts as skipped
                    // rather than as an error.
                    try { uuid = UUID.fromString(target[0]); } catch (Exception e) { result.addSkipped(); continue; }
                    // expires and created are in seconds; an expires of 0 or a missing value means
                    // permanent.
                    long expires   = getLong(rs, "expires", 0);
                    // A missing created falls back to the current time in seconds, so the shared
                    // multiply by 1000 still yields milliseconds.
                    long created   = getLong(rs, "created", System.currentTimeMillis() / 1000L) * 1000L;
                    boolean active = getBoolean(rs, "active");
                    // Convert seconds -> ms. expires 1,700,000,000 s becomes 1,700,000,000,000 ms;
                    // with created 1,699,996,400 s the duration is 3,600,000 ms.
                    long expiresMs = expires <= 0 ? -1 : expires * 1000L;
                    // Passing on the -1 marker avoids a large negative duration from -1 minus
                    // created.
                    long duration  = expiresMs <= 0 ? -1 : (expiresMs - created);
                    String reason  = getString(rs, "reason");
                    // Unlike the AdvancedBan import, the player's IP from bm_players is attached
                    // to the record.
                    Ban ban = new Ban.Builder().uuid(uuid).playerName(target[1]).ip(target[2])
                            .reason(reason.isEmpty() ? "Imported from BanManager" : reason)
                            .operator(actor[1].isEmpty() ? "BanManager" : actor[1])
                            .server("imported").createdAt(created)
                            .duration(duration).silent(false).build();
                    int id = db.insertBan(ban);
                    // Only the active column decides removal; an expiry already in the past is not
                    // checked here.
                    if (!active && id > 0) db.removeBan(id, "expired", null, null);
                    result.addBan();
                } catch (Exception e) { result.addError(); result.log("Ban row error: " + e.getMessage()); }
            }
        } catch (Exception e) { result.addError(); result.log("bm_player_bans error: " + e.getMessage()); }
    }

    private void importMutes(ImportResult result, Database db) {
        // Same column layout and seconds-to-milliseconds conversion as importBans, applied to
        // mutes.
        String sql = "SELECT player_id, actor_id, reason, expires, created, active FROM bm_player_mutes";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String[] target = player(getInt(rs, "player_id", 0));
                    String[] actor  = player(getInt(rs, "actor_id", 0));
                    if (target[0].isEmpty()) { result.addSkipped(); continue; }
                    UUID uuid;
                    try { uuid = UUID.fromString(target[0]); } catch (Exception e) { result.addSkipped(); continue; }
                    long expires   = getLong(rs, "expires", 0);
                    long created   = getLong(rs, "created", System.currentTimeMillis() / 1000L) * 1000L;
                    boolean active = getBoolean(rs, "active");
                    // As for bans, expires 0 gives expiresMs -1 and therefore duration -1, a
                    // permanent mute.
                    long expiresMs = expires <= 0 ? -1 : expires * 1000L;
                    long duration  = expiresMs <= 0 ? -1 : (expiresMs - created);
                    String reason  = getString(rs, "reason");
                    Mute mute = new Mute.Builder().uuid(uuid).playerName(target[1]).ip(target[2])
                            .reason(reason.isEmpty() ? "Imported from BanManager" : reason)
                            .operator(actor[1].isEmpty() ? "BanManager" : actor[1])
                            .server("imported").createdAt(created)
                            .duration(duration).silent(false).build();
                    int id = db.insertMute(mute);
                    // Inactive mutes are stored and then removed as expired, so they appear only
                    // in history.
                    if (!active && id > 0) db.removeMute(id, "expired", null, null);
                    result.addMute();
                } catch (Exception e) { result.addError(); result.log("Mute row error: " + e.getMessage()); }
            }
        } catch (Exception e) { result.addError(); result.log("bm_player_mutes error: " + e.getMessage()); }
    }

    /**
     * Kicks have no expiry or active flag. created is converted from seconds.
     */
    private void importKicks(ImportResult result, Database db) {
        String sql = "SELECT player_id, actor_id, reason, created FROM bm_player_kicks";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String[] target = player(getInt(rs, "player_id", 0));
                    String[] actor  = player(getInt(rs, "actor_id", 0));
                    if (target[0].isEmpty()) { result.addSkipped(); continue; }
                    UUID uuid;
                    try { uuid = UUID.fromString(target[0]); } catch (Exception e) { result.addSkipped(); continue; }
                    String reason = getString(rs, "reason");
                    // created is converted inline because kicks need no duration.
                    Kick kick = new Kick.Builder().uuid(uuid).playerName(target[1]).ip(target[2])
                            .reason(reason.isEmpty() ? "Imported from BanManager" : reason)
                            .operator(actor[1].isEmpty() ? "BanManager" : actor[1])
                            .server("imported").createdAt(getLong(rs, "created", System.currentTimeMillis() / 1000L) * 1000L)
                            .silent(false).build();
                    // No id is kept, since a kick is never removed afterward.
                    db.insertKick(kick); result.addKick();
                } catch (Exception e) { result.addError(); result.log("Kick row error: " + e.getMessage()); }
            }
        } catch (Exception e) { result.addError(); result.log("bm_player_kicks error: " + e.getMessage()); }
    }

    private void importWarnings(ImportResult result, Database db) {
        // Same conversions and active handling as importBans, applied to warnings.
        String sql = "SELECT player_id, actor_id, reason, expires, created, active FROM bm_player_warnings";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String[] target = player(getInt(rs, "player_id", 0));
                    String[] actor  = player(getInt(rs, "actor_id", 0));
                    if (target[0].isEmpty()) { result.addSkipped(); continue; }
                    UUID uuid;
                    try { uuid = UUID.fromString(target[0]); } catch (Exception e) { result.addSkipped(); continue; }
                    long expires   = getLong(rs, "expires", 0);
                    long created   = getLong(rs, "created", System.currentTimeMillis() / 1000L) * 1000L;
                    boolean active = getBoolean(rs, "active");
                    long expiresMs = expires <= 0 ? -1 : expires * 1000L;
                    long duration  = expiresMs <= 0 ? -1 : (expiresMs - created);
                    String reason  = getString(rs, "reason");
                    Warning warning = new Warning.Builder().uuid(uuid).playerName(target[1]).ip(target[2])
                            .reason(reason.isEmpty() ? "Imported from BanManager" : reason)
                            .operator(actor[1].isEmpty() ? "BanManager" : actor[1])
                            .server("imported").createdAt(created)
                            .duration(duration).silent(false).build();
                    int id = db.insertWarning(warning);
                    // removeWarning takes no operator name, so only the reason and a null
                    // removedBy are passed.
                    if (!active && id > 0) db.removeWarning(id, "expired", null);
                    result.addWarning();
                } catch (Exception e) { result.addError(); result.log("Warning row error: " + e.getMessage()); }
            }
        } catch (Exception e) { result.addError(); result.log("bm_player_warnings error: " + e.getMessage()); }
    }
}
