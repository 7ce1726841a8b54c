// Stand-in for a Bukkit server (none is served here): enables each plug-in jar in ./plugins, disables them on "stop".
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class BukkitServer {

    public static void main(String[] args) throws Exception {
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, BukkitServer.class.getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description != null) {
                Map<String, Object> values = new Yaml().load(description.openStream());
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) values.get("main")).getDeclaredConstructor().newInstance();
                // Only onEnable is called here; a Bukkit server calls onLoad on each plug-in
                // before enabling it.
                plugin.onEnable();
                plugins.add(plugin);
            }
        }
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine() && !in.nextLine().trim().equals("stop")) {
        }
        plugins.forEach(JavaPlugin::onDisable);
    }
}
