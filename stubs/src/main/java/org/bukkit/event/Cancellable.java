// Stand-in for the Bukkit server API's Cancellable, for the srnkSMP stand-in server.
package org.bukkit.event;

/** An event whose action a handler can stop. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
