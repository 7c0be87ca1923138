// Stand-in for the Bukkit server API's JavaPlugin, for the srnkSMP stand-in server: only the members srnkSMP and the host call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The base of a plugin's main class. The host creates it with the no-arg constructor, then calls
 * {@link #init} before onEnable.
 */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private ClassLoader classLoader;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;

    /** Called once by the host: the plugin's name, folder, logger, class loader and plugin.yml commands (by lower-case name). */
    public final void init(String name, File dataFolder, Logger logger, ClassLoader classLoader,
                           Map<String, PluginCommand> commands) {
        if (this.name != null) {
            throw new IllegalStateException("Plugin already initialised");
        }
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.classLoader = classLoader;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The command of that name (or alias) from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(key);
        if (command == null) {
            for (PluginCommand candidate : commands.values()) {
                for (String alias : candidate.getAliases()) {
                    if (alias.equalsIgnoreCase(key)) {
                        return candidate;
                    }
                }
            }
        }
        return command;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    @Override
    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
