package net.altelor.core.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Punishment;

/**
 * Manages player tracking: saved players, alt detection and punishment history.
 */
public class PlayerManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");
    private final Database db;
    private final ConfigManager config;

    public PlayerManager(Database db, ConfigManager config) {
        this.db = db;
        this.config = config;
    }

    /**
     * Save a player's name and IP, using the current time as first and last seen.
     */
    public void savePlayer(UUID uuid, String name, String ip) {
        try {
            // First-seen and last-seen both get the current time. Whether an existing first-seen
            // value is kept depends on db.savePlayer.
            FluxPlayer player = new FluxPlayer(uuid, name, ip, System.currentTimeMillis(), System.currentTimeMillis());
            db.savePlayer(player);
        } catch (Exception e) {
            // A failed save is only logged and never reaches the caller.
            LOG.warning("[AlteLor] Could not save player " + name + ": " + e.getMessage());
        }
    }

    /**
     * Get player info by UUID (BLOCKING).
     */
    public FluxPlayer getPlayer(UUID uuid) {
        // Null means either an unknown player or a DB error.
        try { return db.getPlayer(uuid); }
        catch (Exception e) { return null; }
    }

    /**
     * Get player info by name (BLOCKING).
     */
    public FluxPlayer getPlayerByName(String name) {
        try { return db.getPlayerByName(name); }
        catch (Exception e) { return null; }
    }

    /**
     * Get accounts that used the given IP (BLOCKING).
     */
    public List<FluxPlayer> getAlts(String ip) {
        // A null or empty IP returns an empty list without querying the database.
        if (ip == null || ip.isEmpty()) return Collections.emptyList();
        try { return db.getAlts(ip); }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Get paginated history for a player (BLOCKING).
     */
    public List<Punishment> getHistory(UUID uuid, int page) {
        // Negative pages are clamped to 0 before the query.
        if (page < 0) page = 0;
        int pageSize = config.getInt("general.page-size", 10);
        try { return db.getHistory(uuid, page, pageSize); }
        catch (Exception e) { return Collections.emptyList(); }
    }

    /**
     * Count total history entries for a player (BLOCKING).
     */
    public int countHistory(UUID uuid) {
        // 0 is returned both for no history and on a DB error.
        try { return db.countHistory(uuid); }
        catch (Exception e) { return 0; }
    }

    /**
     * Get staff punishment history (BLOCKING).
     */
    public List<Punishment> getStaffHistory(UUID operatorUUID, int page) {
        // Unlike getHistory, the page number is not clamped here.
        int pageSize = config.getInt("general.page-size", 10);
        try { return db.getStaffHistory(operatorUUID, page, pageSize); }
        catch (Exception e) { return Collections.emptyList(); }
    }
}
