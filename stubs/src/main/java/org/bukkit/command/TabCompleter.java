// Stand-in for the Bukkit server API's TabCompleter, for the srnkSMP stand-in server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** The completions for the last of args; null for none. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
