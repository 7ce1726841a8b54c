// Stand-in for the Bukkit API's JavaPlugin (no registry here serves Bukkit): only what APIBukkit calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    public void onEnable() {
    }

    public void onDisable() {
    }

    private File getConfigFile() {
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        return new File("plugins/" + description.get("name") + "/config.yml");
    }

    public void saveDefaultConfig() {
        File file = getConfigFile();
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file is reread on every call, whereas Bukkit's JavaPlugin caches the loaded
     * configuration until reloadConfig.
     */
    public FileConfiguration getConfig() {
        try {
            return new FileConfiguration(new Yaml().load(Files.readString(getConfigFile().toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
