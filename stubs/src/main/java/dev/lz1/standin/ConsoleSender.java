// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's console command sender): prints "[console] text".
package dev.lz1.standin;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.CommandSender;

/** The console: holds every permission and counts as an operator. */
final class ConsoleSender implements CommandSender {
    private final Output output;

    ConsoleSender(Output output) {
        this.output = output;
    }

    @Override
    public void sendMessage(String message) {
        output.line("[console]", message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Spigot spigot() {
        return components -> output.line("[console]", Output.render(components));
    }
}
