// Stand-in for the Bukkit/Paper server API's Entity, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;

public interface Entity {
    UUID getUniqueId();

    /** A number unique to this entity while the server runs. */
    int getEntityId();

    Location getLocation();

    boolean teleport(Location location);

    /** Teleports; the future completes with true once the entity is there. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    /** The scheduler for tasks that follow this entity. */
    EntityScheduler getScheduler();
}
