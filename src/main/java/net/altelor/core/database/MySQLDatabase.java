/*
 * Turns host, port, database and credentials into the HikariConfig that the AbstractDatabase base
 * class asks for through buildHikariConfig. The SQL dialect hooks are left as the base class
 * defines them.
 */
package net.altelor.core.database;

import net.altelor.lib.hikari.HikariConfig;

/** MySQL or MariaDB through MySQL Connector/J, which the server supplies. The defaults are this dialect. */
public class MySQLDatabase extends AbstractDatabase {

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;

    public MySQLDatabase(String host, int port, String database, String username, String password) {
        this.host     = host;
        this.port     = port;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    @Override
    protected HikariConfig buildHikariConfig() {
        HikariConfig cfg = new HikariConfig();
        cfg.setDriverClassName("com.mysql.cj.jdbc.Driver");
        cfg.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        cfg.setUsername(username);
        cfg.setPassword(password);
        return cfg;
    }
}
