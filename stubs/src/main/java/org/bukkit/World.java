// Stand-in for the Bukkit server API's World, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit;

public interface World {
    String getName();
}
