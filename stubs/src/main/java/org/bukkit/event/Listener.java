// Stand-in for the Bukkit server API's Listener, for the srnkSMP stand-in server.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
