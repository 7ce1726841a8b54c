package fr.ZalleVia.api;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import fr.ZalleVia.api.API.ValueAPI;
import fr.ZalleVia.api.bukkit.APIBukkit;
import fr.ZalleVia.api.managers.JedisManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import standin.BukkitServer;

// Against the Redis and MariaDB that config.yml names; runs in target/
class APITest {

    static Gson gson = new Gson();
    static Jedis j = new Jedis("localhost", 6379);
    static Statement sql;
    static APIBukkit api;
    static boolean closedOnStop;

    // Enabled, then stopped, by the stand-in server; enabled again
    @BeforeAll
    static void start() throws Exception {
        j.auth("zallevia");
        j.select(1);
        sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/zallevia", "zallevia", "zallevia").createStatement();
        // With the table dropped, the SHOW TABLES check can only pass if enabling the plug-in
        // recreated it.
        sql.executeUpdate("DROP TABLE IF EXISTS accounts");
        deploy("plugins");
        // stdin is swapped before main starts, so its Scanner reads "stop" at once and the plug-in
        // is disabled right after it is enabled.
        System.setIn(new ByteArrayInputStream("stop\n".getBytes()));
        BukkitServer.main(new String[0]);
        // This is read before the second onEnable, so the flag reflects the shutdown done inside
        // BukkitServer.main.
        closedOnStop = JedisManager.getInstance().poolJedis.isClosed();
        api = APIBukkit.getInstance();
        api.onEnable();
    }

    static void deploy(String plugins) throws Exception {
        Files.createDirectories(Path.of(plugins));
        Files.copy(Path.of("API-1.0.jar"), Path.of(plugins, "API-1.0.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Removing the extracted config.yml forces saveDefaultConfig to copy it again, and the
        // first test checks that copy.
        Files.deleteIfExists(Path.of(plugins, "API/config.yml"));
    }

    static String json(String key, long coin, long elo, long crown, int mapLevel, long date) {
        return gson.toJson(new Account(key, coin, elo, crown, mapLevel, date));
    }

    static String row(String id) throws Exception {
        // CONCAT_WS joins the five columns with spaces. For example, coin 0, elo 0, crown 0,
        // mapLevel 1 and date 0 give "0 0 0 1 0"; null means there is no row for that ID.
        ResultSet rs = sql.executeQuery("SELECT CONCAT_WS(' ', coin, elo, crown, mapLevel, date) FROM accounts WHERE ID='" + id + "'");
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    void bukkitServerEnablesAndDisablesThePlugin() throws Exception {
        assertTrue(Files.exists(Path.of("plugins/API/config.yml")));
        assertTrue(sql.executeQuery("SHOW TABLES LIKE 'accounts'").next());
        assertTrue(closedOnStop);
    }

    @Test
    void getAccountReadsRedisThenMySQLElseCreatesIt() throws Exception {
        // The three lookups cover a Redis hit, a MySQL fallback that must then be cached in Redis,
        // and creation with the defaults 0, 0, 0, 1, 0 in both stores.
        j.del("Account:inMySQL", "Account:unknown");
        j.set("Account:inRedis", json("inRedis", 7, 3, 2, 4, 9));
        sql.executeUpdate("INSERT INTO accounts VALUES ('inMySQL', 11, 12, 13, 5, 99)");

        assertEquals(json("inRedis", 7, 3, 2, 4, 9), gson.toJson(api.getAccount("inRedis")));
        assertEquals(json("inMySQL", 11, 12, 13, 5, 99), gson.toJson(api.getAccount("inMySQL")));
        assertEquals(json("inMySQL", 11, 12, 13, 5, 99), j.get("Account:inMySQL"));
        assertEquals(json("unknown", 0, 0, 0, 1, 0), gson.toJson(api.getAccount("unknown")));
        assertEquals("0 0 0 1 0", row("unknown"));
    }

    @Test
    void getAllAccountsListsTheAccountsInRedis() {
        j.set("Account:first", json("first", 1, 0, 0, 1, 0));
        assertTrue(Arrays.stream(api.getAllAccounts()).map(gson::toJson).anyMatch(json("first", 1, 0, 0, 1, 0)::equals));
    }

    @Test
    void settersSaveAtOnceAndKeepCoinAndCrownAtLeastZero() {
        j.del("Account:setter");
        Account account = api.getAccount("setter");
        account.addCoin(5);
        assertEquals(json("setter", 5, 0, 0, 1, 0), j.get("Account:setter"));
        // Trace: coin is 5 after addCoin(5); removeCoin(9) and removeCrown(3) are held at 0, while
        // removeElo(4) takes elo down to -4.
        account.removeCoin(9);
        account.removeCrown(3);
        account.removeElo(4);
        assertEquals(json("setter", 0, -4, 0, 1, 0), j.get("Account:setter"));
    }

    @Test
    void valueAPIStoresValuesAndReadsTheDefaults() {
        ValueAPI.getInstance().setValue("motd", "hello");
        assertEquals("hello", j.get("Value:motd"));
        assertEquals("hello", ValueAPI.getInstance().getValue("motd"));
        // The default elo is read from a bare key, without the Value: prefix that setValue uses.
        j.set("defaultElo", "1000");
        assertEquals(1000, ValueAPI.getInstance().getDefaultElo());
    }

    // The stand-in proxy runs in its own process
    @Test
    void bungeeProxyCreatesAccountsOnJoinAndWritesThemOnQuit() throws Exception {
        deploy("bungee/plugins");
        j.del("Account:newPlayer", "Account:savedPlayer");
        j.set("Account:oldPlayer", json("oldPlayer", 5, 6, 7, 8, 9));
        // The MySQL row for oldPlayer differs from its Redis copy, so the final checks show that
        // quit writes the Redis values over MySQL.
        sql.executeUpdate("REPLACE INTO accounts VALUES ('oldPlayer', 1, 1, 1, 1, 1), ('savedPlayer', 2, 3, 4, 5, 6)");
        // Starts the same java executable with only the stubs jar on the class path, in bungee/,
        // where the proxy finds the API jar under plugins. Output is inherited and input is piped
        // for commands.
        Process proxy = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", "../../stubs/target/stubs-1.0.jar", "standin.BungeeProxy")
                .directory(new File("bungee")).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
        Writer in = proxy.outputWriter();
        in.write("join newPlayer\njoin oldPlayer\njoin savedPlayer\n");
        in.flush();
        // Polls every 100 ms, for at most 30 s, until the asynchronous join handling has created
        // newPlayer and loaded savedPlayer into Redis; quitting before then could race those
        // tasks.
        for (int i = 0; i < 300 && !(j.exists("Account:newPlayer") && json("savedPlayer", 2, 3, 4, 5, 6).equals(j.get("Account:savedPlayer"))); i++) {
            Thread.sleep(100);
        }
        in.write("quit newPlayer\nquit oldPlayer\nquit savedPlayer\nstop\n");
        in.close();
        assertTrue(proxy.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, proxy.exitValue());
        assertEquals(json("newPlayer", 0, 0, 0, 1, 0), j.get("Account:newPlayer"));
        assertEquals(json("oldPlayer", 5, 6, 7, 8, 9), j.get("Account:oldPlayer"));
        assertEquals("0 0 0 1 0", row("newPlayer"));
        assertEquals("5 6 7 8 9", row("oldPlayer"));
        assertEquals("2 3 4 5 6", row("savedPlayer"));
    }
}
