/*
 * Runs raw SQL strings over a HikariCP pool for MySQL Connector/J. The constructor configures the
 * pool and creates the accounts table if it is absent. query lends a ResultSet to a callback and
 * rethrows SQL errors unchecked, while update only prints them.
 */
package fr.ZalleVia.api.managers;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

public class MySQL {

    public static String table = "accounts";

    private final HikariDataSource pool = new HikariDataSource();

    public MySQL(String hostname, int port, String database, String user, String password) {
        pool.setDriverClassName("com.mysql.cj.jdbc.Driver");
        pool.setJdbcUrl("jdbc:mysql://" + hostname + ":" + port + "/" + database);
        pool.setUsername(user);
        pool.setPassword(password);
        update("CREATE TABLE IF NOT EXISTS " + table + " (ID VARCHAR(64) PRIMARY KEY, coin BIGINT, elo BIGINT, crown BIGINT, mapLevel INT, date BIGINT)");
    }

    // Hands the ResultSet to the callback before it returns
    public void query(String query, Consumer<ResultSet> callback) {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            // The connection, statement and set close as soon as the callback returns, so the
            // callback must read every row it needs before then.
            callback.accept(rs);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void update(String update) {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(update);
        } catch (SQLException e) {
            // Errors are only printed, so a failed CREATE TABLE in the constructor does not stop
            // the plug-in from starting.
            e.printStackTrace();
        }
    }

    public void closePool() {
        pool.close();
    }
}
