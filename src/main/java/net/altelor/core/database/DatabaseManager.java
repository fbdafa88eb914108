/*
 * Picks the backend from database.type, lower-cased so that "MySQL" also matches, and fills in
 * each connection setting with its default. The database is connected before it is returned. An
 * unknown type throws before anything is opened.
 */
package net.altelor.core.database;

import java.io.File;

import net.altelor.core.config.ConfigManager;

/** Builds the database that database.type in config.yml names, connected and migrated. */
public final class DatabaseManager {

    private DatabaseManager() {}

    public static Database create(ConfigManager config, File dataFolder) throws Exception {
        String type = config.getString("database.type", "sqlite").toLowerCase();
        Database db = switch (type) {
            case "sqlite" -> new SQLiteDatabase(new File(dataFolder, "altelor.db"));
            // mariadb shares the MySQL class, driver and settings; only the name differs.
            case "mysql", "mariadb" -> new MySQLDatabase(
                    config.getString("database.mysql.host", "localhost"),
                    config.getInt("database.mysql.port", 3306),
                    config.getString("database.mysql.database", "altelor"),
                    config.getString("database.mysql.username", "root"),
                    config.getString("database.mysql.password", ""));
            default -> throw new IllegalArgumentException(
                    "Unknown database.type '" + type + "' (use sqlite, mysql or mariadb)");
        };
        db.connect();
        return db;
    }
}
