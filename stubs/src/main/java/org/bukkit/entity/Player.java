// Stand-in for the Bukkit server API's Player, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    /** The client's locale, e.g. "en_us". */
    String getLocale();

    String getDisplayName();

    void setDisplayName(String name);

    String getPlayerListName();

    void setPlayerListName(String name);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    PlayerInventory getInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    @Override
    Spigot spigot();

    /** Sending chat components, also to places other than the chat. */
    interface Spigot extends CommandSender.Spigot {
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
