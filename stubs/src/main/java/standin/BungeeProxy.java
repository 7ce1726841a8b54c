// Stand-in for a BungeeCord proxy (none is served here) on bungeecord-api's own PluginManager; see the README.
package standin;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {

    private final PluginManager pluginManager = new PluginManager(this);
    private final ExecutorService tasks = Executors.newCachedThreadPool();
    /**
     * Only runAsync is served, on a cached thread pool; schedule and every other TaskScheduler
     * call throws UnsupportedOperationException, unlike BungeeCord's scheduler.
     */
    private final TaskScheduler scheduler = only(TaskScheduler.class, "runAsync", args -> {
        tasks.execute((Runnable) args[1]);
        return null;
    });

    public static void main(String[] args) throws Exception {
        BungeeProxy proxy = new BungeeProxy();
        ProxyServer.setInstance(proxy);
        PluginManager plugins = proxy.pluginManager;
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
        Scanner in = new Scanner(System.in);
        String line;
        while (in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop")) {
            String name = line.substring(line.indexOf(' ') + 1);
            // The player answers only getName. Calls such as getUniqueId throw, where a BungeeCord
            // player would answer them.
            ProxiedPlayer player = only(ProxiedPlayer.class, "getName", playerArgs -> name);
            if (line.startsWith("join ")) {
                plugins.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
            } else if (line.startsWith("quit ")) {
                plugins.callEvent(new PlayerDisconnectEvent(player));
            }
        }
        proxy.tasks.shutdown();
        proxy.tasks.awaitTermination(1, TimeUnit.MINUTES);
        plugins.getPlugins().forEach(Plugin::onDisable);
    }

    // answers the one method, refuses the others
    private static <T> T only(Class<T> type, String method, Function<Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, called, args) -> {
            if (called.getName().equals(method)) {
                return answer.apply(args);
            }
            throw new UnsupportedOperationException();
        }));
    }

    @Override public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public File getPluginsFolder() { return new File("plugins"); }

    // every other member does nothing
    public String getName() { return null; }
    public String getVersion() { return null; }
    public String getTranslation(String a, Object... b) { return null; }
    /**
     * Player lookups give null here, whereas BungeeCord returns the online players, so a plug-in
     * that searches for players gets null.
     */
    public Collection<ProxiedPlayer> getPlayers() { return null; }
    public ProxiedPlayer getPlayer(String a) { return null; }
    public ProxiedPlayer getPlayer(UUID a) { return null; }
    public Map<String, ServerInfo> getServers() { return null; }
    public ServerInfo getServerInfo(String a) { return null; }
    public ConfigurationAdapter getConfigurationAdapter() { return null; }
    public void setConfigurationAdapter(ConfigurationAdapter a) { }
    public ReconnectHandler getReconnectHandler() { return null; }
    public void setReconnectHandler(ReconnectHandler a) { }
    public void stop() { }
    public void stop(String a) { }
    public void registerChannel(String a) { }
    public void unregisterChannel(String a) { }
    public Collection<String> getChannels() { return null; }
    public String getGameVersion() { return null; }
    public int getProtocolVersion() { return 0; }
    public ServerInfo constructServerInfo(String a, InetSocketAddress b, String c, boolean d) { return null; }
    public ServerInfo constructServerInfo(String a, SocketAddress b, String c, boolean d) { return null; }
    public CommandSender getConsole() { return null; }
    public int getOnlineCount() { return 0; }
    public void broadcast(String a) { }
    public void broadcast(BaseComponent... a) { }
    public void broadcast(BaseComponent a) { }
    public Collection<String> getDisabledCommands() { return null; }
    public ProxyConfig getConfig() { return null; }
    public Collection<ProxiedPlayer> matchPlayer(String a) { return null; }
    public Title createTitle() { return null; }
    public Unsafe unsafe() { return null; }
}
