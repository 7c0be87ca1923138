// Stand-in for the Bukkit server API's Command, for the srnkSMP stand-in server: only the members srnkSMP and the host call.
package org.bukkit.command;

import java.util.List;

/** A command as the server knows it: its name, usage text and aliases. */
public class Command {
    private final String name;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    /** The usage text, with "<command>" standing for the label; empty when plugin.yml gives none. */
    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
