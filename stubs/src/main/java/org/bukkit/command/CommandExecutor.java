// Stand-in for the Bukkit server API's CommandExecutor, for the srnkSMP stand-in server.
package org.bukkit.command;

public interface CommandExecutor {
    /** Returns false to have the server show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
