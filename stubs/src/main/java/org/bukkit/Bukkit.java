// Stand-in for the Bukkit server API's Bukkit facade, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the running server; the host sets it on start and clears it on stop. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Points the facade at a server, or at none with null. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    private static Server current() {
        Server s = server;
        if (s == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return s;
    }

    /** The server's logger; without a running server, the JVM's global logger. */
    public static Logger getLogger() {
        Server s = server;
        return s != null ? s.getLogger() : Logger.getGlobal();
    }

    public static BukkitScheduler getScheduler() {
        return current().getScheduler();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return current().getGlobalRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return current().getAsyncScheduler();
    }

    public static PluginManager getPluginManager() {
        return current().getPluginManager();
    }

    public static ScoreboardManager getScoreboardManager() {
        return current().getScoreboardManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return current().getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return current().getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return current().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return current().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return current().getOfflinePlayer(id);
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return current().getOfflinePlayers();
    }
}
