// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's Player): a player typed at the console; what it receives is printed.
package dev.lz1.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player of this server run. It keeps its game mode, location and inventory between joins of
 * the run; what it receives while online prints as "[Name] text".
 */
final class StandInPlayer extends StandInOfflinePlayer implements Player {
    private final int entityId;
    private final StandInInventory inventory = new StandInInventory();
    private final EntityScheduler scheduler;
    private String locale = "en_us";
    private String displayName;
    private String playerListName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;

    /**
     * One object serves every join of the run, since StandInServer.join reuses it, whereas Bukkit
     * makes a new Player object on each login.
     */
    StandInPlayer(StandInServer server, String name, UUID uuid, int entityId, Location spawn) {
        super(server, name, uuid, 0, 0, false);
        this.entityId = entityId;
        this.location = spawn;
        this.displayName = name;
        this.playerListName = name;
        this.scheduler = server.scheduler().forEntity(this);
    }

    /** Called on each join: the client's locale, and the names shown reset to the player's name. */
    void joined(String clientLocale) {
        locale = clientLocale;
        displayName = name;
        playerListName = name;
    }

    private void print(String prefix, String text) {
        if (isOnline()) {
            server.output().line(prefix, text);
        }
    }

    @Override
    public void sendMessage(String message) {
        print("[" + name + "]", message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                sendMessage(ChatMessageType.CHAT, components);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String prefix = position == ChatMessageType.ACTION_BAR ? "[" + name + " action bar]" : "[" + name + "]";
                print(prefix, Output.render(components));
            }
        };
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void setPlayerListName(String playerListName) {
        this.playerListName = playerListName == null ? name : playerListName;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    StandInInventory inventory() {
        return inventory;
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Prints only the sound's name, ignoring location, volume and pitch, where Bukkit plays
        // the sound to the client.
        print("[" + name + " sound]", sound.name());
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds and stores a copy of the target with no checks or events, whereas Bukkit
        // can refuse a teleport and fires PlayerTeleportEvent.
        location = to.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }
}
