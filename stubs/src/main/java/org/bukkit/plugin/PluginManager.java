// Stand-in for the Bukkit server API's PluginManager, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's @EventHandler methods for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** True if a plugin of that name is loaded and enabled. */
    boolean isPluginEnabled(String name);
}
