// Stand-in for the Bukkit server API's CommandSender, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

/** Anyone who can run commands and receive messages: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);

    boolean isOp();

    Spigot spigot();

    /** Sending chat components. */
    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
