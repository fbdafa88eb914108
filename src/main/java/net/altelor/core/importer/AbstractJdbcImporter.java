package net.altelor.core.importer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import net.altelor.core.AlteLorCore;
import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;

/**
 * Opens the source database named in config.yml under import.&lt;configKey()&gt; (url, user,
 * password), runs doImport() into AlteLor's database and closes the connection again.
 */
public abstract class AbstractJdbcImporter implements PunishmentImporter {

    /** The source database, open while doImport() runs. */
    protected Connection connection;
    protected Logger log = Logger.getLogger("AlteLor");

    protected abstract String configKey();

    protected abstract ImportResult doImport() throws Exception;

    @Override
    public ImportResult runImport() throws Exception {
        ConfigManager config = AlteLorCore.getInstance().getConfigManager();
        String key = "import." + configKey() + ".";
        try (Connection source = DriverManager.getConnection(config.getString(key + "url", ""),
                config.getString(key + "user", ""), config.getString(key + "password", ""))) {
            connection = source;
            return doImport();
        } finally {
            connection = null;
        }
    }

    /** AlteLor's own database, where the rows land. */
    protected Database db() {
        return AlteLorCore.getInstance().getDatabase();
    }

    /** SQL NULL reads as "". */
    protected String getString(ResultSet rs, String column) throws SQLException {
        String v = rs.getString(column);
        return v != null ? v : "";
    }

    protected long getLong(ResultSet rs, String column, long def) throws SQLException {
        long v = rs.getLong(column);
        return rs.wasNull() ? def : v;
    }

    protected int getInt(ResultSet rs, String column, int def) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? def : v;
    }

    protected boolean getBoolean(ResultSet rs, String column) throws SQLException {
        return rs.getBoolean(column);
    }
}
