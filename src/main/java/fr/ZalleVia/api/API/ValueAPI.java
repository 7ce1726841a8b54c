/*
 * Reads and writes string values and two numeric defaults in Redis database 1, borrowing a pooled
 * connection from the given JedisManager for each call. The constructor publishes the instance for
 * getInstance, so one ValueAPI must be built (APIBukkit does so in onEnable) before static callers
 * use it.
 */
package fr.ZalleVia.api.API;

import fr.ZalleVia.api.managers.JedisManager;

import redis.clients.jedis.Jedis;

public class ValueAPI {

    /**
     * Null until a ValueAPI is constructed; a later construction replaces it.
     */
    private static ValueAPI INSTANCE;

    private JedisManager jedisManager;

    public ValueAPI(JedisManager jedisManager) {
        INSTANCE = this;
        this.jedisManager = jedisManager;
    }

    public static ValueAPI getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        Jedis j = null;
        try {
            // Each call borrows a connection, authenticates, and selects database 1 before any
            // command; finally returns the connection to the pool.
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            // Keys get the Value: prefix, so getValue("x") reads Value:x; an absent key returns
            // null.
            return j.get("Value:" + key);
        } finally {
            j.close();
        }
    }

    public void setValue(String key, String value) {
        Jedis j = null;
        try {
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            j.set("Value:" + key, value);
        } finally {
            j.close();
        }
    }

    private JedisManager getJedis() {
        return this.jedisManager;
    }

    public int getDefaultElo() {
        Jedis j = null;
        try {
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            // defaultElo has no Value: prefix; Integer.parseInt throws NumberFormatException when
            // the key is absent or not numeric.
            return Integer.parseInt(j.get("defaultElo"));
        } finally {
            j.close();
        }
    }

    public int getDefaultCoin() {
        Jedis j = null;
        try {
            j = getJedis().poolJedis.getResource();
            j.auth(getJedis().REDIS_PASSWORD);
            j.select(1);
            return Integer.parseInt(j.get("defaultCoin"));
        } finally {
            j.close();
        }
    }
}
