// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's OfflinePlayer): a player the server has seen, or a bare UUID.
package dev.lz1.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** A player known by UUID, with the name and times the server remembers (null name and 0 if never seen). */
class StandInOfflinePlayer implements OfflinePlayer {
    protected final StandInServer server;
    protected final String name;
    protected final UUID uuid;
    long firstPlayed;
    long lastPlayed;
    /** False until a first-time joiner has left (or the server stopped); true for players read from the file. */
    boolean playedBefore;

    StandInOfflinePlayer(StandInServer server, String name, UUID uuid, long firstPlayed, long lastPlayed, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.firstPlayed = firstPlayed;
        this.lastPlayed = lastPlayed;
        this.playedBefore = playedBefore;
    }

    /** The UUID an offline-mode server gives the name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }
}
