/*
 * BungeeCord listener that moves a player's Account between MySQL and Redis around a session,
 * keyed by player name. On login, setup fills Account:<name> in Redis database 1 from the MySQL
 * row when that key is absent; on disconnect, the Redis JSON is copied back to MySQL by UPDATE or
 * INSERT. Both run on the proxy's async scheduler, so Redis and SQL calls stay off the event
 * thread, and both need the static JedisManager and the plugin's MySQL set up beforehand. The
 * Redis key is left in place after disconnect.
 */
package fr.ZalleVia.api.bungee.listeners;

import fr.ZalleVia.api.Account;
import fr.ZalleVia.api.bungee.APIBungee;
import fr.ZalleVia.api.managers.JedisManager;
import fr.ZalleVia.api.managers.MySQL;

import java.sql.SQLException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import redis.clients.jedis.Jedis;

public class PlayerJoinQuit implements Listener {

    private final APIBungee plugin;

    public PlayerJoinQuit(APIBungee plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PostLoginEvent event) {
        setup(event.getPlayer().getName());
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent event) {
        disconnect(event.getPlayer().getName());
    }

    public void setup(String key) {
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
            // Every setter on this account writes it to Redis immediately, so a found row is
            // cached field by field before the set below.
            Account account = new Account(key, 0, 0, 0, 1, 0);
            String keyFormat = "Account:" + key;
            Jedis j = null;
            try {
                j = JedisManager.getInstance().poolJedis.getResource();
                j.auth(JedisManager.getInstance().REDIS_PASSWORD);
                j.select(1);
                // An existing key is kept, so values cached in Redis take precedence over MySQL.
                if(!j.exists(keyFormat)) {
                    plugin.getMySQL().query("SELECT * FROM " + MySQL.table + " WHERE ID='" + escape(key) + "'", rs -> {
                        try {
                            // With no row nothing is inserted here; the defaults are cached and
                            // the row is created on disconnect.
                            if (rs.next()) {
                                account.setCoin(rs.getLong("coin"));
                                account.setElo(rs.getLong("elo"));
                                account.setCrown(rs.getLong("crown"));
                                account.setMapLevel(rs.getInt("mapLevel"));
                                account.setDate(rs.getLong("date"));
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    // If the query callback has not filled account by this point, the stored JSON
                    // holds zeros and map level 1.
                    j.set(keyFormat, JedisManager.getInstance().gson.toJson(account));
                }
            } finally {
                assert j != null;
                j.close();
            }
        });
    }

    public void disconnect(String key) {
        String keyFormat = "Account:" + key;
        ProxyServer.getInstance().getScheduler().runAsync(plugin, () -> {
            Jedis j = null;
            try {
                j = JedisManager.getInstance().poolJedis.getResource();
                j.auth(JedisManager.getInstance().REDIS_PASSWORD);
                j.select(1);
                if(j.exists(keyFormat)) {
                    // The saved values are those in Redis at disconnect, including changes made
                    // through Account setters during the session.
                    final Account account = JedisManager.getInstance().gson.fromJson(j.get(keyFormat), Account.class);
                    // Only the ID column is selected, since the query only decides between UPDATE
                    // and INSERT.
                    plugin.getMySQL().query("SELECT ID FROM " + MySQL.table + " WHERE ID='" + escape(key) + "'", rs -> {
                        try {
                            if (rs.next()) {
                                plugin.getMySQL().update("UPDATE " + MySQL.table + " SET coin= " + account.getCoin() + ", elo = " + account.getElo() + ", crown= " + account.getCrown() + ", mapLevel= " + account.getMapLevel() + ", date= " + account.getDate() + " WHERE ID= '" + escape(account.getKey()) + "'");
                            } else {
                                plugin.getMySQL().update("INSERT INTO " + MySQL.table + " (ID, coin, elo, crown, mapLevel, date) VALUES " +
                                        "('" + escape(account.getKey()) + "', " + account.getCoin() + ", " + account.getElo() + ", " + account.getCrown() + ", " + account.getMapLevel() + ", " + account.getDate() + ")");
                            }
                        } catch (SQLException e) {
                            // Unlike setup, a SQL failure here is only printed, so the task ends
                            // and the Redis key remains.
                            e.printStackTrace();
                        }
                    });
                }
            } finally {
                assert j != null;
                j.close();
            }
        });
    }

    // Escapes a value placed inside a single-quoted SQL string literal
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes, e.g. a\'b becomes a\\''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
