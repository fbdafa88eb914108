package net.altelor.core.database;

import java.io.File;

import net.altelor.lib.hikari.HikariConfig;

/** One SQLite file. A single pooled connection, since SQLite takes one writer at a time. */
public class SQLiteDatabase extends AbstractDatabase {

    private final File file;

    public SQLiteDatabase(File file) {
        this.file = file;
    }

    @Override
    protected HikariConfig buildHikariConfig() {
        file.getParentFile().mkdirs();
        HikariConfig cfg = new HikariConfig();
        cfg.setDriverClassName("org.sqlite.JDBC");
        cfg.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
        cfg.setMaximumPoolSize(1);
        return cfg;
    }

    @Override
    protected String autoIncrement() { return "AUTOINCREMENT"; }

    /** SQLite's upsert; VALUES(col), the value the insert tried to write, is excluded.col here. */
    @Override
    protected String onDuplicateKeyUpdate(String assignments) {
        return "ON CONFLICT DO UPDATE SET " + assignments.replaceAll("VALUES\\((\\w+)\\)", "excluded.$1");
    }
}
