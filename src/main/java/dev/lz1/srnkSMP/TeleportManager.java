/*
 * Runs player-to-player teleport requests (tpa and tpahere) that cost one configured item, paid by
 * the player who sent the request. A request is stored under its receiver until it is accepted,
 * denied or expired by checkExpiredRequests. On acceptance the cost is taken and a TeleportPending
 * entry is keyed by the player who will move. A repeating per-player task then counts down,
 * cancels and refunds if either player goes offline or the teleporter moves, and otherwise
 * teleports at the end. Both maps are also searched by value, so a player cannot be part of two
 * requests or countdowns at once, as sender or as receiver.
 */
package dev.lz1.srnkSMP;

import dev.lz1.srnkSMP.compat.EntitySchedulerAdapter;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class TeleportManager {
    private final JavaPlugin plugin;
    private final MessageManager messageManager;
    private final EntitySchedulerAdapter entityScheduler;
    private final ConfigManager configManager;
    /**
     * Requests awaiting an answer, keyed by the receiver's UUID, so each receiver holds at most
     * one request.
     */
    private final ConcurrentHashMap<UUID, TeleportRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Accepted teleports in their countdown, keyed by the UUID of the player who will be moved,
     * which is not always the sender.
     */
    private final ConcurrentHashMap<UUID, TeleportPending> processingTeleports = new ConcurrentHashMap<>();
    /**
     * Handles of the scheduled countdown tasks per teleporter. They are stored as Object because
     * the adapter may return either a BukkitTask or another task type.
     */
    private final ConcurrentHashMap<UUID, Object> countdownTasks = new ConcurrentHashMap<>();

    public TeleportManager(JavaPlugin plugin, MessageManager messageManager, EntitySchedulerAdapter entityScheduler, ConfigManager configManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.entityScheduler = entityScheduler;
        this.configManager = configManager;
    }

    /**
     * An unanswered request. The sender field also lets hasPendingRequest find players who are
     * waiting on a reply.
     */
    private static class TeleportRequest {
        UUID sender;
        UUID receiver;
        TeleportType type;
        long expiresAt;

        TeleportRequest(UUID sender, UUID receiver, TeleportType type, long expireSeconds) {
            this.sender = sender;
            this.receiver = receiver;
            this.type = type;
            // The expiry is an absolute wall-clock time in milliseconds. For example, 60 seconds
            // gives now plus 60000 ms, and isExpired is true only strictly after that moment.
            this.expiresAt = System.currentTimeMillis() + (expireSeconds * 1000L);
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    /**
     * Mutable state of one accepted teleport. Countdown is decremented by the repeating task, and
     * payer is the player who gets the item back on cancellation.
     */
    private static class TeleportPending {
        UUID teleporter;
        UUID destination;
        UUID payer;
        Location startLocation;
        int countdown;
        TeleportType type;

        /**
         * The startLocation passed in is compared with the teleporter's position on every tick to
         * detect movement.
         */
        TeleportPending(UUID teleporter, UUID destination, UUID payer, Location startLocation, TeleportType type, int countdown) {
            this.teleporter = teleporter;
            this.destination = destination;
            this.payer = payer;
            this.startLocation = startLocation;
            this.countdown = countdown;
            this.type = type;
        }
    }

    public enum TeleportType {
        TPA, TPAHERE
    }

    /**
     * Refuses the request if either player already has a pending or running teleport, or if the
     * sender lacks the cost item. Every path returns true, and the outcome is reported only
     * through chat messages.
     */
    public boolean sendRequest(Player sender, Player receiver, TeleportType type) {
        if (hasPendingRequest(sender.getUniqueId()) || isProcessing(sender.getUniqueId())) {
            messageManager.sendMessage(sender, Message.TP_ALREADY_PENDING);
            return true;
        }

        if (hasPendingRequest(receiver.getUniqueId()) || isProcessing(receiver.getUniqueId())) {
            messageManager.sendMessage(sender, Message.TP_TARGET_ALREADY_PENDING, receiver.getName());
            return true;
        }

        // Only possession is checked here. The item is actually taken in acceptRequest, after this
        // check is repeated.
        if (!hasCostItem(sender)) {
            messageManager.sendMessage(sender, Message.TP_NEED_NETHERITE, configManager.getCostItemName());
            return true;
        }

        TeleportRequest request = new TeleportRequest(sender.getUniqueId(), receiver.getUniqueId(), type, configManager.getTeleportRequestExpireSeconds());
        // The receiver was checked above to have no pending request, so this put does not
        // overwrite a live one.
        pendingRequests.put(receiver.getUniqueId(), request);

        if (type == TeleportType.TPA) {
            messageManager.sendMessage(sender, Message.TP_REQUEST_SENT, receiver.getName());
        } else {
            messageManager.sendMessage(sender, Message.TP_HERE_REQUEST_SENT, receiver.getName());
        }

        // The prompt text is followed by clickable [Accept] and [Deny] parts that run /tpaccept
        // and /tpdeny, with localized hover text.
        TextComponent message = new TextComponent();
        if (type == TeleportType.TPA) {
            message.setText(messageManager.getMessage(receiver, Message.TP_WANTS_TO_TP_TO_YOU, sender.getName()));
        } else {
            message.setText(messageManager.getMessage(receiver, Message.TP_WANTS_YOU_TO_TP, sender.getName()));
        }

        TextComponent acceptButton = new TextComponent("[Accept]");
        acceptButton.setColor(ChatColor.GREEN);
        acceptButton.setBold(true);
        acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"));
        acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(messageManager.getMessage(receiver, Message.TP_CLICK_ACCEPT)).create()));

        TextComponent separator = new TextComponent(" ");

        TextComponent denyButton = new TextComponent("[Deny]");
        denyButton.setColor(ChatColor.RED);
        denyButton.setBold(true);
        denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny"));
        denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(messageManager.getMessage(receiver, Message.TP_CLICK_DENY)).create()));

        message.addExtra(acceptButton);
        message.addExtra(separator);
        message.addExtra(denyButton);

        receiver.spigot().sendMessage(message);
        messageManager.sendMessage(receiver, Message.TP_REQUEST_EXPIRES, configManager.getTeleportRequestExpireSeconds());

        return true;
    }

    /**
     * Looks up the request addressed to the accepting player, validates the sender, charges the
     * sender one item and starts the countdown. It returns false only if the player to be moved
     * cannot be found.
     */
    public boolean acceptRequest(Player accepter) {
        TeleportRequest request = pendingRequests.get(accepter.getUniqueId());

        if (request == null) {
            messageManager.sendMessage(accepter, Message.TP_NO_PENDING_REQUEST);
            return true;
        }

        Player sender = Bukkit.getPlayer(request.sender);

        if (sender == null || !sender.isOnline()) {
            messageManager.sendMessage(accepter, Message.TP_SENDER_OFFLINE);
            pendingRequests.remove(accepter.getUniqueId());
            return true;
        }

        // Rechecked because the sender may have used or dropped the item since sending. In that
        // case the request is dropped and both players are told.
        if (!hasCostItem(sender)) {
            messageManager.sendMessage(accepter, Message.TP_TARGET_NO_NETHERITE, sender.getName(), configManager.getCostItemName());
            messageManager.sendMessage(sender, Message.TP_YOU_NO_NETHERITE_CANCELLED, configManager.getCostItemName());
            pendingRequests.remove(accepter.getUniqueId());
            return true;
        }

        consumeCostItem(sender);
        pendingRequests.remove(accepter.getUniqueId());

        UUID teleporter;
        UUID destination;

        // For TPA the sender moves to the accepter. For TPAHERE the accepter moves to the sender.
        if (request.type == TeleportType.TPA) {
            teleporter = sender.getUniqueId();
            destination = accepter.getUniqueId();
        } else {
            teleporter = accepter.getUniqueId();
            destination = sender.getUniqueId();
        }

        Player teleportingPlayer = Bukkit.getPlayer(teleporter);
        if (teleportingPlayer == null) {
            return false;
        }

        // The sender is always recorded as payer, since the sender paid. The start location is
        // cloned so that later movement checks compare against a fixed snapshot.
        TeleportPending pending = new TeleportPending(
            teleporter,
            destination,
            sender.getUniqueId(),
            teleportingPlayer.getLocation().clone(),
            request.type,
            configManager.getTeleportCountdownSeconds()
        );

        // The entry must be in the map before the countdown starts, because startTeleportCountdown
        // reads it back by the same key.
        processingTeleports.put(teleporter, pending);
        startTeleportCountdown(teleporter);

        return true;
    }

    /**
     * Removes the request addressed to the denier. The sender is notified only if still online.
     */
    public boolean denyRequest(Player denier) {
        TeleportRequest request = pendingRequests.get(denier.getUniqueId());

        if (request == null) {
            messageManager.sendMessage(denier, Message.TP_NO_PENDING_REQUEST);
            return true;
        }

        Player sender = Bukkit.getPlayer(request.sender);

        pendingRequests.remove(denier.getUniqueId());
        messageManager.sendMessage(denier, Message.TP_REQUEST_DENIED);

        if (sender != null && sender.isOnline()) {
            messageManager.sendMessage(sender, Message.TP_DENIED_YOUR_REQUEST, denier.getName());
        }

        return true;
    }

    /**
     * If the teleporter is already offline, the payer is refunded and the entry is removed without
     * scheduling anything. Otherwise, a repeating task runs on the teleporter through the entity
     * scheduler.
     */
    private void startTeleportCountdown(UUID teleporterUUID) {
        Player teleportingPlayer = Bukkit.getPlayer(teleporterUUID);
        if (teleportingPlayer == null || !teleportingPlayer.isOnline()) {
            TeleportPending pending = processingTeleports.get(teleporterUUID);
            if (pending != null) {
                Player payer = Bukkit.getPlayer(pending.payer);
                if (payer != null && payer.isOnline()) {
                    returnCostItem(payer);
                }
            }
            processingTeleports.remove(teleporterUUID);
            return;
        }

        // Any earlier countdown for this player is stopped first, so that two tasks never run for
        // the same teleporter.
        cancelCountdownTask(teleporterUUID);

        // Repeating countdown task scheduled on the teleporting player
        TeleportPending myPending = processingTeleports.get(teleporterUUID);
        // myPending is captured before scheduling so that each run can check it is still the
        // current teleport for this player.
        Object task = entityScheduler.runRepeating(plugin, teleportingPlayer, () -> {
            TeleportPending currentPending = processingTeleports.get(teleporterUUID);

            // An identity comparison: if the entry was removed or replaced by a newer teleport,
            // this run does nothing, leaving the work to the newer task.
            if (currentPending != myPending) {
                return;
            }

            Player teleporter = Bukkit.getPlayer(currentPending.teleporter);
            Player destination = Bukkit.getPlayer(currentPending.destination);

            // Either player going offline cancels the teleport. The payer is refunded if online,
            // and the task stops itself.
            if (teleporter == null || !teleporter.isOnline() || destination == null || !destination.isOnline()) {
                Player payer = Bukkit.getPlayer(currentPending.payer);
                if (payer != null && payer.isOnline()) {
                    returnCostItem(payer);
                }
                processingTeleports.remove(teleporterUUID);
                if (teleporter != null && teleporter.isOnline()) {
                    messageManager.sendMessage(teleporter, Message.TP_CANCELLED_OFFLINE);
                }
                cancelCountdownTask(teleporterUUID);
                return;
            }

            Location currentLocation = teleporter.getLocation();
            // Any change of position cancels the teleport with a refund, and both players are told
            // who moved.
            if (hasMoved(currentPending.startLocation, currentLocation)) {
                Player payer = Bukkit.getPlayer(currentPending.payer);
                if (payer != null && payer.isOnline()) {
                    returnCostItem(payer);
                }
                messageManager.sendMessage(teleporter, Message.TP_CANCELLED_MOVED_YOU);
                messageManager.sendMessage(destination, Message.TP_CANCELLED_MOVED_OTHER, teleporter.getName());
                processingTeleports.remove(teleporterUUID);
                cancelCountdownTask(teleporterUUID);
                return;
            }

            String teleporterMessage = messageManager.getMessage(teleporter, Message.TP_TELEPORTING_TO, destination.getName(), currentPending.countdown);
            String destinationMessage = messageManager.getMessage(destination, Message.TP_TELEPORTING_TO_YOU, teleporter.getName(), currentPending.countdown);

            teleporter.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(teleporterMessage));
            destination.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(destinationMessage));

            // The number is shown before it is decremented. With a countdown of 3, the runs show
            // 3, 2, 1 and 0, and the run that shows 0 drops the value to -1 and teleports. The
            // move therefore happens three check intervals after the first run, which has no
            // delay.
            currentPending.countdown--;

            if (currentPending.countdown < 0) {
                // Teleport through the entity scheduler
                Location destLoc = destination.getLocation();
                // The destination position is read at this moment, so the teleporter lands where
                // the destination player currently stands. The messages and the log line are sent
                // only from the completion callback.
                entityScheduler.teleportPlayer(plugin, teleporter, destLoc, () -> {
                    messageManager.sendMessage(teleporter, Message.TP_TELEPORTED_TO, destination.getName());
                    messageManager.sendMessage(destination, Message.TP_TELEPORTED_TO_YOU, teleporter.getName());

                    String commandType = currentPending.type == TeleportType.TPA ? "tpa" : "tpahere";
                    plugin.getLogger().info(String.format("[%s] %s teleported to %s at (%.2f, %.2f, %.2f) in %s",
                            commandType, teleporter.getName(), destination.getName(),
                            destLoc.getX(), destLoc.getY(), destLoc.getZ(), destLoc.getWorld().getName()));
                });
                // The entry is cleared right after the teleport is requested, so the players
                // become free for new requests while the teleport completes.
                processingTeleports.remove(teleporterUUID);
                cancelCountdownTask(teleporterUUID);
            }
        }, 0L, configManager.getTeleportCountdownCheckIntervalTicks());

        // Stored after scheduling so that cancelCountdownTask can find this task later.
        countdownTasks.put(teleporterUUID, task);
    }

    /**
     * Cancels the countdown task for the given teleporter.
     * Handles both BukkitTasks and wrapped scheduler tasks.
     */
    private void cancelCountdownTask(UUID teleporterUUID) {
        // Removing before cancelling makes repeated calls harmless, because a second call finds
        // nothing and returns.
        Object task = countdownTasks.remove(teleporterUUID);
        if (task == null) return;

        if (task instanceof BukkitTask) {
            ((BukkitTask) task).cancel();
        } else {
            // Wrapped tasks are cancelled through their cancel() method via reflection
            try {
                // Non-Bukkit task handles are cancelled by calling their public no-argument cancel
                // method. If that fails, the task keeps running, but the identity check at the
                // start of each run stops it from acting.
                task.getClass().getMethod("cancel").invoke(task);
            } catch (IllegalAccessException e) {
                plugin.getLogger().fine("Task will self-terminate on next iteration (reflection blocked by module system)");
            } catch (Exception e) {
                plugin.getLogger().fine("Could not cancel task via reflection: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Compares exact coordinates, so any change in X, Y or Z counts as movement. Looking around,
     * which changes only yaw and pitch, does not.
     */
    private boolean hasMoved(Location start, Location current) {
        return start.getX() != current.getX() ||
               start.getY() != current.getY() ||
               start.getZ() != current.getZ();
    }

    private boolean hasCostItem(Player player) {
        // True when the inventory holds at least one item of the configured material, in any slot.
        return player.getInventory().contains(configManager.getCostItem(), 1);
    }

    /**
     * Takes exactly one item from the first matching slot. It reduces the stack, or clears the
     * slot when the stack has only one item.
     */
    private void consumeCostItem(Player player) {
        Material costItem = configManager.getCostItem();
        ItemStack[] contents = player.getInventory().getContents();

        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && item.getType() == costItem) {
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                } else {
                    player.getInventory().setItem(i, null);
                }
                break;
            }
        }
    }

    /**
     * Gives back one item of the configured material. Players who are null or offline are skipped,
     * so refunds to absent players are dropped.
     */
    private void returnCostItem(Player player) {
        if (player == null || !player.isOnline()) return;

        ItemStack costItemStack = new ItemStack(configManager.getCostItem(), 1);
        player.getInventory().addItem(costItemStack);
    }

    /**
     * True if the player is the receiver (a key) or the sender (a value) of any stored request.
     * This is a linear scan over all requests.
     */
    public boolean hasPendingRequest(UUID playerUUID) {
        if (pendingRequests.containsKey(playerUUID)) {
            return true;
        }
        for (TeleportRequest request : pendingRequests.values()) {
            if (request.sender.equals(playerUUID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the player is either the one being moved (a key) or the destination of any running
     * countdown.
     */
    public boolean isProcessing(UUID playerUUID) {
        if (processingTeleports.containsKey(playerUUID)) {
            return true;
        }
        for (TeleportPending pending : processingTeleports.values()) {
            if (pending.destination.equals(playerUUID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every expired request and notifies whichever of the two players is online.
     * Bukkit.getPlayer returns null for offline players, so the receiver's message uses "a player"
     * when the sender has left.
     */
    public void checkExpiredRequests() {
        pendingRequests.entrySet().removeIf(entry -> {
            TeleportRequest request = entry.getValue();
            if (request.isExpired()) {
                Player sender = Bukkit.getPlayer(request.sender);
                Player receiver = Bukkit.getPlayer(request.receiver);

                if (sender != null && sender.isOnline()) {
                    messageManager.sendMessage(sender, Message.TP_REQUEST_EXPIRED_SENDER);
                }
                if (receiver != null && receiver.isOnline()) {
                    messageManager.sendMessage(receiver, Message.TP_REQUEST_EXPIRED_RECEIVER,
                            sender != null ? sender.getName() : "a player");
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Sends a TPAHERE request from the leader to each member and returns how many were sent.
     * Nothing is charged here: each accept charges the leader one item at that time.
     */
    public int sendTeamTpahereRequest(Player leader, List<Player> members) {
        int requiredIngots = members.size();
        int availableIngots = countCostItems(leader);

        // One item is required per member in the list, counted across all slots. For 3 members and
        // 2 items, no request is sent and 0 is returned.
        if (availableIngots < requiredIngots) {
            messageManager.sendMessage(leader, Message.TP_NEED_MULTIPLE_NETHERITE, requiredIngots, configManager.getCostItemName(), availableIngots);
            return 0;
        }

        int successCount = 0;

        // Members already in a request or countdown are skipped with a notice and are not counted,
        // so the return value can be lower than the number of members.
        for (Player member : members) {
            if (hasPendingRequest(member.getUniqueId()) || isProcessing(member.getUniqueId())) {
                messageManager.sendMessage(leader, Message.TP_TARGET_ALREADY_PENDING, member.getName());
                continue;
            }

            TeleportRequest request = new TeleportRequest(leader.getUniqueId(), member.getUniqueId(), TeleportType.TPAHERE, configManager.getTeleportRequestExpireSeconds());
            pendingRequests.put(member.getUniqueId(), request);

            TextComponent message = new TextComponent();
            message.setText(messageManager.getMessage(member, Message.TP_WANTS_YOU_TO_TP, leader.getName()));

            TextComponent acceptButton = new TextComponent("[Accept]");
            acceptButton.setColor(ChatColor.GREEN);
            acceptButton.setBold(true);
            acceptButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"));
            acceptButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new ComponentBuilder(messageManager.getMessage(member, Message.TP_CLICK_ACCEPT)).create()));

            TextComponent separator = new TextComponent(" ");

            TextComponent denyButton = new TextComponent("[Deny]");
            denyButton.setColor(ChatColor.RED);
            denyButton.setBold(true);
            denyButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpdeny"));
            denyButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(messageManager.getMessage(member, Message.TP_CLICK_DENY)).create()));

            message.addExtra(acceptButton);
            message.addExtra(separator);
            message.addExtra(denyButton);

            member.spigot().sendMessage(message);
            messageManager.sendMessage(member, Message.TP_REQUEST_EXPIRES, configManager.getTeleportRequestExpireSeconds());
            successCount++;
        }

        return successCount;
    }

    /**
     * Sums the stack sizes of every inventory slot holding the configured material. For example,
     * stacks of 2 and 5 give 7.
     */
    private int countCostItems(Player player) {
        Material costItem = configManager.getCostItem();
        int count = 0;
        ItemStack[] contents = player.getInventory().getContents();

        for (ItemStack item : contents) {
            if (item != null && item.getType() == costItem) {
                count += item.getAmount();
            }
        }

        return count;
    }
}
