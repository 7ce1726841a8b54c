/*
 * Holds the shared Redis pool, password and Gson instance used by the account and value code. The
 * constructor publishes itself as the static instance, so it must run before any getInstance call;
 * the pool has no password, so each borrower authenticates itself.
 */
package fr.ZalleVia.api.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import redis.clients.jedis.JedisPool;

public class JedisManager {

    private static JedisManager instance;

    public JedisPool poolJedis;
    public String REDIS_PASSWORD;

    /**
     * One Gson serves every caller for the JSON under Account: keys.
     */
    public Gson gson = new GsonBuilder().create();

    public JedisManager(String hostname, int port, String password) {
        instance = this;
        REDIS_PASSWORD = password;
        initJedis(hostname, port);
    }

    private void initJedis(String hostname, int port) {
        this.poolJedis = new JedisPool(hostname, port);
    }

    public static JedisManager getInstance() {
        return instance;
    }
}
