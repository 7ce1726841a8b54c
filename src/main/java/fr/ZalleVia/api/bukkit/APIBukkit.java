/*
 * Bukkit plugin that wires configuration to a MySQL pool, a Redis pool and ValueAPI, and serves
 * Account lookups from Redis with MySQL behind it. onEnable reads the mysql.* and redis.* keys
 * from config.yml, then hands the same JedisManager to ValueAPI so both share one pool; onDisable
 * closes both pools. getAccount prefers the JSON at Account:<key> in database 1 and, on a miss,
 * loads or creates the MySQL row and caches it.
 */
package fr.ZalleVia.api.bukkit;

import fr.ZalleVia.api.API.ValueAPI;
import fr.ZalleVia.api.Account;
import fr.ZalleVia.api.managers.JedisManager;
import fr.ZalleVia.api.managers.MySQL;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

import redis.clients.jedis.Jedis;

public class APIBukkit extends JavaPlugin {

    private static APIBukkit INSTANCE;

    private MySQL mysql;
    private JedisManager jedisManager;

    @Override
    public void onEnable() {
        INSTANCE = this;
        // Copies the bundled config.yml into the data folder when absent, so the getConfig reads
        // in initMySQL and initRedis find their keys.
        saveDefaultConfig();
        initMySQL();
        initRedis();
        // The instance is not kept here; it stays reachable through ValueAPI.getInstance.
        new ValueAPI(getJedis());
    }

    @Override
    public void onDisable() {
        // The static instance is the JedisManager built in initRedis.
        JedisManager.getInstance().poolJedis.close();
        mysql.closePool();
    }

    public static APIBukkit getInstance() {
        return INSTANCE;
    }

    private void initRedis() {
        this.jedisManager = new JedisManager(getConfig().getString("redis.hostname"), getConfig().getInt("redis.port"), getConfig().getString("redis.password"));
    }

    private JedisManager getJedis() {
        return this.jedisManager;
    }

    private void initMySQL() {
        mysql = new MySQL(getConfig().getString("mysql.hostname"), getConfig().getInt("mysql.port"), getConfig().getString("mysql.database"), getConfig().getString("mysql.user"), getConfig().getString("mysql.password"));
    }

    private MySQL getMySQL() {
        return this.mysql;
    }

    public Account getAccount(String key) {
        // These defaults (zero totals, map level 1) are replaced on both branches below.
        Account account = new Account(key, 0, 0, 0, 1, 0);
        String keyFormat = "Account:" + key;
        Jedis j = null;
        try {
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            if(j.exists(keyFormat)) {
                account = getJedis().gson.fromJson(j.get(keyFormat), Account.class);
            } else {
                // The MySQL path inserts a default row when none exists, and its setters already
                // write the loaded values to Redis; this set stores them again.
                // getAccountFromMySQL runs a second time for the returned object.
                j.set(keyFormat, getJedis().gson.toJson(getAccountFromMySQL(key)));
                account = getAccountFromMySQL(key);
            }
        } finally {
            j.close();
        }
        return account;
    }

    public Object[] getAllAccounts() {
        ArrayList<Account> accounts = new ArrayList<>();
        Jedis j = null;
        try {
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            // KEYS matches every Account: entry in database 1; the exists check skips keys removed
            // between the scan and the read.
            Set<String> keys = j.keys("Account:*");
            for(String key : keys) {
                if(j.exists(key)) {
                    Account account = getJedis().gson.fromJson(j.get(key), Account.class);
                    accounts.add(account);
                }
            }
        } finally {
            j.close();
        }
        // The array is Object[], so callers cast each element to Account.
        return accounts.toArray();
    }

    private Account getAccountFromMySQL(String key) {
        final Account account = new Account(key, 0, 0, 0, 1, 0);
        // escape doubles quotes and backslashes in the key, so a'b becomes a''b inside the quoted
        // ID; numeric columns go in unquoted.
        getMySQL().query("SELECT * FROM " + MySQL.table + " WHERE ID='" + escape(key) + "'", rs -> {
            try {
                // With no row, a row of defaults is inserted and the account keeps zeros and map
                // level 1. With a row, each setter copies a column and writes the account to
                // Redis, and a negative coin or crown in the table comes back as 0.
                if (!rs.next()) {
                    getMySQL().update("INSERT INTO " + MySQL.table + " (ID, coin, elo, crown, mapLevel, date) VALUES " +
                            "('" + escape(account.getKey()) + "', " + account.getCoin() + ", " + account.getElo() + ", " + account.getCrown() + ", " + account.getMapLevel() + ", " + account.getDate() + ")");
                } else {
                    account.setCoin(rs.getLong("coin"));
                    account.setElo(rs.getLong("elo"));
                    account.setCrown(rs.getLong("crown"));
                    account.setMapLevel(rs.getInt("mapLevel"));
                    account.setDate(rs.getLong("date"));
                }
            } catch(SQLException e) {
                // SQLException is checked and cannot leave the lambda, so it is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        return account;
    }

    // Escapes a value placed inside a single-quoted SQL string literal
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled, then single quotes: a\'b becomes a\\''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
