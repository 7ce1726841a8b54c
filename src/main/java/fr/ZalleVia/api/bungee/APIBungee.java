/*
 * Runs a BungeeCord plug-in that, on enable, loads config.yml from the data folder, then builds
 * the MySQL pool and the Redis client from its mysql.* and redis.* keys, and registers the
 * join/quit listener with this plug-in. The config must load first, because both init steps read
 * the config field. On disable it closes the Jedis pool and the MySQL pool.
 */
package fr.ZalleVia.api.bungee;

import fr.ZalleVia.api.bungee.listeners.PlayerJoinQuit;
import fr.ZalleVia.api.managers.JedisManager;
import fr.ZalleVia.api.managers.MySQL;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class APIBungee extends Plugin {

    private Configuration config;
    private MySQL mysql;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        initMySQL();
        initRedis();
        getProxy().getPluginManager().registerListener(this, new PlayerJoinQuit(this));
    }

    @Override
    public void onDisable() {
        JedisManager.getInstance().poolJedis.close();
        mysql.closePool();
    }

    private void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            if (!file.exists()) {
                getDataFolder().mkdirs();
                // The bundled config.yml is copied only when no file exists yet. mkdirs comes
                // first because Files.copy fails when the parent directory is missing.
                Files.copy(getResourceAsStream("config.yml"), file.toPath());
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void initRedis() {
        new JedisManager(config.getString("redis.hostname"), config.getInt("redis.port"), config.getString("redis.password"));
    }

    private void initMySQL() {
        mysql = new MySQL(config.getString("mysql.hostname"), config.getInt("mysql.port"), config.getString("mysql.database"), config.getString("mysql.user"), config.getString("mysql.password"));
    }

    public MySQL getMySQL() {
        return this.mysql;
    }
}
