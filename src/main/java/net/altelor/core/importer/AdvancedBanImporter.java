/*
 * Copies AdvancedBan punishments into the plugin's Database by reading every row of the
 * PunishmentHistory table over the inherited JDBC connection. Each row's punishmentType decides
 * whether it becomes a Ban, Mute, Warning or Kick. Records that are no longer active are inserted
 * and then removed at once as expired, so they land in history rather than as live punishments.
 * Counts and messages collect in one ImportResult that doImport returns.
 */
package net.altelor.core.importer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Kick;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Warning;

/**
 * Imports data from AdvancedBan's database.
 * Single table: PunishmentHistory with all punishment types.
 */
public class AdvancedBanImporter extends AbstractJdbcImporter {

    @Override public String getSourceName() { return "AdvancedBan"; }
    /**
     * Matches the lower-case name ImportManager accepts for this source.
     */
    @Override protected String configKey()   { return "advancedban"; }

    @Override
    protected ImportResult doImport() throws Exception {
        ImportResult result = new ImportResult();
        Database db = db();
        // importTable catches its own failures into result, so doImport returns a result even when
        // the query fails.
        importTable(result, db, "PunishmentHistory");
        return result;
    }

    private void importTable(ImportResult result, Database db, String table) {
        // Times are taken as milliseconds, no conversion
        String sql = "SELECT name, uuid, operator, reason, start, end, punishmentType FROM " + table;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                try {
                    String uuidStr  = getString(rs, "uuid");
                    String name     = getString(rs, "name");
                    // Upper-casing lets lower- or mixed-case values such as "temp_ban" match the
                    // switch labels.
                    String type     = getString(rs, "punishmentType").toUpperCase();
                    String reason   = getString(rs, "reason");
                    String op       = getString(rs, "operator");
                    long start      = getLong(rs, "start", System.currentTimeMillis());
                    // A missing end defaults to -1, which the next two lines treat as permanent
                    // and active.
                    long end        = getLong(rs, "end", -1L);
                    // Only an end at or below zero means permanent; otherwise start 1,000,000 and
                    // end 4,600,000 give a duration of 3,600,000 ms.
                    long duration   = (end <= 0) ? -1 : (end - start);
                    // A negative end counts as active whatever the clock says; any other end is
                    // active only while it is still in the future.
                    boolean active  = end < 0 || end > System.currentTimeMillis();

                    UUID uuid;
                    try { uuid = UUID.fromString(uuidStr); }
                    catch (IllegalArgumentException e) { result.addSkipped(); continue; }

                    // Rows without a name are skipped, while a blank operator or reason gets a
                    // placeholder instead.
                    if (name.isEmpty()) { result.addSkipped(); continue; }
                    if (op.isEmpty()) op = "AdvancedBan";
                    if (reason.isEmpty()) reason = "Imported from AdvancedBan";

                    switch (type) {
                        // IP_BAN rows are stored as ordinary bans for the UUID, since no IP is
                        // read from the row.
                        case "BAN": case "TEMP_BAN": case "IP_BAN": {
                            Ban ban = new Ban.Builder().uuid(uuid).playerName(name).reason(reason)
                                    .operator(op).server("imported").createdAt(start)
                                    .duration(duration).silent(false).build();
                            int id = db.insertBan(ban);
                            // Removal needs the id the insert returned; the row is still counted
                            // as a ban even if that id is not positive.
                            if (!active && id > 0) db.removeBan(id, "expired", null, null);
                            result.addBan(); break;
                        }
                        case "MUTE": case "TEMP_MUTE": {
                            Mute mute = new Mute.Builder().uuid(uuid).playerName(name).reason(reason)
                                    .operator(op).server("imported").createdAt(start)
                                    .duration(duration).silent(false).build();
                            int id = db.insertMute(mute);
                            if (!active && id > 0) db.removeMute(id, "expired", null, null);
                            result.addMute(); break;
                        }
                        case "WARNING": case "TEMP_WARNING": {
                            Warning warning = new Warning.Builder().uuid(uuid).playerName(name)
                                    .reason(reason).operator(op).server("imported")
                                    .createdAt(start).duration(duration).silent(false).build();
                            int id = db.insertWarning(warning);
                            if (!active && id > 0) db.removeWarning(id, "expired", null);
                            result.addWarning(); break;
                        }
                        // Kicks carry no duration, so there is no active check or removal.
                        case "KICK": {
                            Kick kick = new Kick.Builder().uuid(uuid).playerName(name)
                                    .reason(reason).operator(op).server("imported")
                                    .createdAt(start).silent(false).build();
                            db.insertKick(kick); result.addKick(); break;
                        }
                        default: result.addSkipped();
                    }
                } catch (Exception e) { result.addError();
                    result.log("Row error in " + table + ": " + e.getMessage()); }
            }
        } catch (Exception e) {
            result.addError();
            result.log(table + " query failed: " + e.getMessage());
        }
    }
}
