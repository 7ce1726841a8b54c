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
            throw unsupported();
        }));
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException();
    }

    @Override public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public File getPluginsFolder() { return new File("plugins"); }

    // every other member is unsupported
    public String getName() { throw unsupported(); }
    public String getVersion() { throw unsupported(); }
    public String getTranslation(String a, Object... b) { throw unsupported(); }
    public Collection<ProxiedPlayer> getPlayers() { throw unsupported(); }
    public ProxiedPlayer getPlayer(String a) { throw unsupported(); }
    public ProxiedPlayer getPlayer(UUID a) { throw unsupported(); }
    public Map<String, ServerInfo> getServers() { throw unsupported(); }
    public ServerInfo getServerInfo(String a) { throw unsupported(); }
    public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    public void setConfigurationAdapter(ConfigurationAdapter a) { throw unsupported(); }
    public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    public void setReconnectHandler(ReconnectHandler a) { throw unsupported(); }
    public void stop() { throw unsupported(); }
    public void stop(String a) { throw unsupported(); }
    public void registerChannel(String a) { throw unsupported(); }
    public void unregisterChannel(String a) { throw unsupported(); }
    public Collection<String> getChannels() { throw unsupported(); }
    public String getGameVersion() { throw unsupported(); }
    public int getProtocolVersion() { throw unsupported(); }
    public ServerInfo constructServerInfo(String a, InetSocketAddress b, String c, boolean d) { throw unsupported(); }
    public ServerInfo constructServerInfo(String a, SocketAddress b, String c, boolean d) { throw unsupported(); }
    public CommandSender getConsole() { throw unsupported(); }
    public int getOnlineCount() { throw unsupported(); }
    public void broadcast(String a) { throw unsupported(); }
    public void broadcast(BaseComponent... a) { throw unsupported(); }
    public void broadcast(BaseComponent a) { throw unsupported(); }
    public Collection<String> getDisabledCommands() { throw unsupported(); }
    public ProxyConfig getConfig() { throw unsupported(); }
    public Collection<ProxiedPlayer> matchPlayer(String a) { throw unsupported(); }
    public Title createTitle() { throw unsupported(); }
    public ProxyServer.Unsafe unsafe() { throw unsupported(); }
}
