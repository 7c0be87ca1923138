// Stand-in for the Bukkit server API's Plugin, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    /** The name from plugin.yml. */
    String getName();

    /** The plugin's own folder, plugins/&lt;name&gt;/ in the server folder. */
    File getDataFolder();

    /** config.yml from the data folder, read on first use. */
    FileConfiguration getConfig();

    void saveConfig();

    void reloadConfig();

    /** Opens a file packed with the plugin, or gives null if there is none. */
    InputStream getResource(String filename);

    Logger getLogger();
}
