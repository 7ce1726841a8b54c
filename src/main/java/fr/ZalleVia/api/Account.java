/*
 * Holds one player's coin, elo, crown, map level and date under a string key, and writes itself to
 * Redis on every change. Each setter, and the add and remove helpers built on them, stores the
 * whole object as Gson JSON at Account:<key> in database 1 through the static JedisManager, which
 * must already exist. The constructor does not write, so a new Account reaches Redis only through
 * a setter or a caller's own set.
 */
package fr.ZalleVia.api;

import fr.ZalleVia.api.managers.JedisManager;

import redis.clients.jedis.Jedis;

public class Account{

    private String key;
    private long coin;
    private long elo;
    private long crown;
    private int mapLevel;
    private long date;

    public Account(String key, long coin, long elo, long crown, int mapLevel, long date) {
        this.key = key;
        this.coin = coin;
        this.elo = elo;
        this.crown = crown;
        this.mapLevel = mapLevel;
        this.date = date;
    }

    public void setDate(long date) {
        this.date = date;
        sendToRedis();
    }

    public void setCoin(long coin) {
        this.coin = coin;
        // Coin is floored at zero: setCoin(-5) stores 0, and removeCoin(30) on 20 coins leaves 0.
        if(this.coin < 0)
            this.coin = 0;
        sendToRedis();
    }

    public void setElo(long elo) {
        // Unlike coin and crown, elo is not clamped and can go negative.
        this.elo = elo;
        sendToRedis();
    }

    public void setCrown(long crown) {
        this.crown = crown;
        // Same floor as coin: removeCrown(4) on 3 crowns stores 0.
        if(this.crown < 0)
            this.crown = 0;
        sendToRedis();
    }

    public void setMapLevel(int mapLevel) {
        this.mapLevel = mapLevel;
        sendToRedis();
    }

    public String getKey() {
        return this.key;
    }

    public void addCoin(long coin) {
        setCoin(this.coin + coin);
    }

    public void removeCoin(long coin) {
        setCoin(this.coin - coin);
    }

    public long getCoin() {
        return this.coin;
    }

    public void addElo(long elo) {
        setElo(this.elo + elo);
    }

    public void removeElo(long elo) {
        setElo(this.elo - elo);
    }

    public long getElo() {
        return this.elo;
    }

    public long getCrown() {
        return this.crown;
    }

    public void addCrown(long crown) {
        setCrown(this.crown + crown);
    }

    public void removeCrown(long crown) {
        setCrown(this.crown - crown);
    }

    public int getMapLevel() {
        return this.mapLevel;
    }

    public long getDate() {
        return this.date;
    }

    private void sendToRedis() {
        Jedis j = null;
        try {
            j = JedisManager.getInstance().poolJedis.getResource();
            j.auth(JedisManager.getInstance().REDIS_PASSWORD);
            j.select(1);
            // Gson serializes the non-transient fields, giving the JSON shape that APIBukkit and
            // PlayerJoinQuit parse back with fromJson.
            j.set("Account:" + this.key, JedisManager.getInstance().gson.toJson(this));
        } finally {
            j.close();
        }
    }
}
