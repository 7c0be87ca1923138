/*
 * Enforces team and alliance rules for a Bukkit or Folia server by listening to damage, chat,
 * join, quit and death events. The damage handler cancels hits between teammates or allied teams
 * when their PvP flag is off. The chat handler reroutes messages by the sender's mode, checked in
 * this order: reply toggle, ally channel, team channel, and otherwise the public format with a
 * team tag. Join and quit keep display names, tab names and name tags in step, using
 * NameTagManager on Folia and main scoreboard teams elsewhere. Light mode uses ProtocolLib
 * metadata packets so that only one viewer sees their teammates glow, and glowingPlayers records
 * which teammates each viewer was sent a glow for.
 */
package dev.lz1.srnkSMP;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import dev.lz1.srnkSMP.compat.EntitySchedulerAdapter;
import dev.lz1.srnkSMP.compat.ServerPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Channel, reply-toggle and light-mode flags are read and cleared through static methods on
 * Command, so this listener and the command code share that per-player state.
 */
public class TeamListener implements Listener {
    private final TeamManager teamManager;
    private final boolean protocolLibAvailable;
    private final MessageManager messageManager;
    private final EntitySchedulerAdapter entityScheduler;
    private final SrnkSMP plugin;
    /**
     * Stays null when ProtocolLib is absent or getProtocolManager throws; enableLightMode,
     * disableLightMode and isProtocolLibAvailable test for null before any packet work.
     */
    private ProtocolManager protocolManager;
    /**
     * Created only on Folia, so every use below is guarded by a Folia or null check.
     */
    private NameTagManager nameTagManager;
    
    /**
     * Keyed by the UUID of a player with light mode on (the viewer), mapping to the teammates that
     * viewer has been sent a glow packet for; disableLightMode walks this set to undo the glow, so
     * a teammate missing from it is never un-glowed.
     */
    private final Map<UUID, Set<UUID>> glowingPlayers = new ConcurrentHashMap<>();
    
    public TeamListener(TeamManager teamManager, boolean protocolLibAvailable, 
                       MessageManager messageManager, EntitySchedulerAdapter entityScheduler, SrnkSMP plugin) {
        this.teamManager = teamManager;
        this.protocolLibAvailable = protocolLibAvailable;
        this.messageManager = messageManager;
        this.entityScheduler = entityScheduler;
        this.plugin = plugin;
        
        // The failure is caught and logged so the plugin still runs, with protocolManager left
        // null and light mode reported as unavailable.
        if (protocolLibAvailable) {
            try {
                this.protocolManager = ProtocolLibrary.getProtocolManager();
            } catch (Exception e) {
                Bukkit.getLogger().warning("Failed to initialize ProtocolLib: " + e.getMessage());
            }
        }
        
        // Initialize NameTagManager only on Folia
        if (ServerPlatform.isFolia()) {
            this.nameTagManager = new NameTagManager(plugin);
        }
    }
    
    /**
     * LOWEST priority makes this handler run before other listeners, so they already see the event
     * cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDamagePlayer(EntityDamageByEntityEvent event) {
        // Only hits whose direct damager is a Player are checked; damage dealt through another
        // entity, such as a projectile, passes through unchanged.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        
        Player damager = (Player) event.getDamager();
        Player victim = (Player) event.getEntity();
        
        // Teammates are judged only by their team's PvP flag, and the return skips the alliance
        // check even when team PvP is on.
        if (teamManager.isSameTeam(damager.getUniqueId(), victim.getUniqueId())) {
            Team team = teamManager.getPlayerTeam(damager.getUniqueId());
            if (team != null && !team.isPvpEnabled()) {
                // Damage is zeroed as well as the event being cancelled, so a later handler that
                // uncancels the event still deals no damage.
                event.setDamage(0);
                event.setCancelled(true);
                messageManager.sendMessage(damager, Message.TEAM_CANNOT_ATTACK_TEAMMATE);
            }
            return;
        }
        
        Team damagerTeam = teamManager.getPlayerTeam(damager.getUniqueId());
        Team victimTeam = teamManager.getPlayerTeam(victim.getUniqueId());
        
        if (damagerTeam != null && victimTeam != null) {
            // The alliance is found from the damager's team name, and PvP is then looked up for
            // the victim's team name inside that alliance; if either player is teamless, the hit
            // is allowed.
            Alliance alliance = teamManager.getAlliance(damagerTeam.getName());
            
            if (alliance != null && alliance.hasTeam(victimTeam.getName())) {
                if (!alliance.isPvpEnabled(victimTeam.getName())) {
                    event.setDamage(0);
                    event.setCancelled(true);
                    messageManager.sendMessage(damager, Message.TEAM_CANNOT_ATTACK_ALLY);
                }
            }
        }
    }
    
    // Unified chat handler for Team, TC, and AC channels
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The team is looked up once up front; the reply-toggle branch ignores it, so teamless
        // players can still use reply mode.
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        
        // Check /r mode first
        if (Command.isRToggleMode(player.getUniqueId())) {
            // Each routed branch cancels the event so the message is not also broadcast to public
            // chat.
            event.setCancelled(true);
            
            UUID targetUUID = getLastMessaged(player.getUniqueId());
            // The toggle turns itself off when there is no last contact or that player has gone
            // offline, so the player's next message falls through to normal chat.
            if (targetUUID == null) {
                messageManager.sendMessage(player, Message.TEAM_REPLY_NO_TARGET);
                Command.disableRToggle(player.getUniqueId());
                return;
            }
            
            Player target = Bukkit.getPlayer(targetUUID);
            if (target == null || !target.isOnline()) {
                messageManager.sendMessage(player, Message.TEAM_REPLY_TARGET_OFFLINE);
                Command.disableRToggle(player.getUniqueId());
                return;
            }
            
            String message = event.getMessage();
            String senderName = player.getName();
            String targetName = target.getName();
            
            String senderMessage = ChatColor.GRAY + "[" + ChatColor.GOLD + "You" + 
                                 ChatColor.GRAY + " -> " + ChatColor.GOLD + targetName + 
                                 ChatColor.GRAY + "] " + ChatColor.WHITE + message;
            // Sends go through the entity scheduler because this event fires off the main thread;
            // on Folia each message is then delivered on the thread that owns the receiving
            // player.
            entityScheduler.runOnEntity(plugin, player, () -> player.sendMessage(senderMessage));
            
            String targetMessage = ChatColor.GRAY + "[" + ChatColor.GOLD + senderName + 
                                 ChatColor.GRAY + " -> " + ChatColor.GOLD + "You" + 
                                 ChatColor.GRAY + "] " + ChatColor.WHITE + message;
            entityScheduler.runOnEntity(plugin, target, () -> {
                target.sendMessage(targetMessage);
                target.playSound(target.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            });
            
            // Private replies are written to the server log with both names.
            Bukkit.getLogger().info("[RToggle]" + player.getName() + " -> " + target.getName() + ": " + message);
            return;
        }
        
        // Allied Chat mode
        if (team != null && Command.isInAllyChannel(player.getUniqueId())) {
            event.setCancelled(true);
            
            Alliance alliance = teamManager.getAlliance(team.getName());
            // If the team no longer has an alliance, the ally channel is switched off and the
            // message is dropped rather than sent to team chat.
            if (alliance == null) {
                messageManager.sendMessage(player, Message.TEAM_ALLIANCE_TERMINATED);
                Command.disableAllyChannel(player.getUniqueId());
                return;
            }
            
            String otherTeamName = alliance.getOtherTeam(team.getName());
            // otherTeam can be null if the allied team no longer exists; in that case only the
            // sender's own team receives the message.
            Team otherTeam = teamManager.getTeam(otherTeamName);
            
            String formattedMessage = ChatColor.AQUA + "[AC]" + ChatColor.RESET +
                                    ChatColor.GRAY + "[" + team.getColor() + team.getName() + ChatColor.GRAY + "] " +
                                    ChatColor.GRAY + player.getName() + ": " +
                                    ChatColor.WHITE + event.getMessage();
            
            // The sender is a member of their own team, so they receive their own message through
            // this loop.
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    entityScheduler.runOnEntity(plugin, member, () -> member.sendMessage(formattedMessage));
                }
            }
            
            if (otherTeam != null) {
                for (UUID memberUUID : otherTeam.getMembers()) {
                    Player member = Bukkit.getPlayer(memberUUID);
                    if (member != null && member.isOnline()) {
                        entityScheduler.runOnEntity(plugin, member, () -> member.sendMessage(formattedMessage));
                    }
                }
            }

            Bukkit.getLogger().info("[AC][" + team.getName() + " <-> " + otherTeamName + "]" + player.getName() + ": " + event.getMessage());
            return;
        }

        // Team Chat mode
        if (team != null && Command.isInTeamChannel(player.getUniqueId())) {
            // Team chat reaches only online members of the sender's team; offline members are
            // skipped and nothing is stored for them.
            event.setCancelled(true);
            
            String formattedMessage = ChatColor.GREEN + "[TC]" + ChatColor.RESET +
                                     ChatColor.GRAY + "[" + team.getColor() + team.getName() + ChatColor.GRAY + "] " +
                                     ChatColor.GRAY + player.getName() + ": " +
                                     ChatColor.WHITE + event.getMessage();

            // Each online member gets the message as a separate scheduled task on that member's
            // entity.
            for (UUID memberUUID : team.getMembers()) {
                Player member = Bukkit.getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    entityScheduler.runOnEntity(plugin, member, () -> member.sendMessage(formattedMessage));
                }
            }
            
            Bukkit.getLogger().info("[TC][" + team.getName() + "]" + player.getName() + ": " + event.getMessage());
            return;
        }

        // Normal chat
        if (team != null) {
            // Check if player has TC mode enabled
            String channelPrefix = "";
            if (Command.isInTeamChannel(player.getUniqueId())) {
                channelPrefix = ChatColor.GREEN + "[TC]" + ChatColor.RESET;
            }
            
            // In the format string, %2$s is where the server inserts the message text, while the
            // name is written in directly. For example, player Steve on a red team named Red gets
            // "[Red] Steve: hello" with gray brackets, red team name and white text.
            String chatFormat = channelPrefix + 
                              ChatColor.GRAY + "[" + team.getColor() + team.getName() + ChatColor.GRAY + "] " +
                              ChatColor.WHITE + player.getName() + 
                              ChatColor.GRAY + ": " + 
                              ChatColor.WHITE + "%2$s";
            
            // Only team members get a custom format; teamless players keep the server's default
            // chat format.
            event.setFormat(chatFormat);
        }
    }
    
    private UUID getLastMessaged(UUID playerUUID) {
        // Reads the last private-message partner that Command recorded for this player, or null if
        // none.
        return Command.getLastMessaged(playerUUID);
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Register viewer in NameTagManager (Folia only)
        if (ServerPlatform.isFolia() && nameTagManager != null) {
            // On Folia the viewer is registered on the player's own scheduler so NameTagManager
            // runs on the thread that owns that player; the retired callback is null.
            player.getScheduler().run(plugin, (task) -> {
                nameTagManager.registerViewer(player);
            }, null);
        }
        
        // Names and tags are refreshed on every join, since the scoreboard entry was removed when
        // the player last quit.
        updatePlayerDisplayName(player);
        
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        // For each online teammate who already has light mode on, the joining player is glowed for
        // that teammate and added to their set, so that teammate's later disableLightMode also
        // removes this glow.
        if (team != null && protocolLibAvailable) {
            for (UUID memberUUID : team.getMembers()) {
                if (!memberUUID.equals(player.getUniqueId())) {
                    if (Command.isLightMode(memberUUID)) {
                        Player teammate = Bukkit.getPlayer(memberUUID);
                        if (teammate != null && teammate.isOnline()) {
                            sendGlowPacket(teammate, player, true);
                            Set<UUID> glowingSet = glowingPlayers.get(memberUUID);
                            // A teammate flagged as light mode but with no set gets the packet but
                            // no record of it.
                            if (glowingSet != null) {
                                glowingSet.add(player.getUniqueId());
                            }
                        }
                    }
                }
            }
        }
        
        if (team != null) {
            // Pending alliance requests addressed to the player's team are announced at each join;
            // with none, nothing is sent.
            List<AllianceRequest> incomingRequests = teamManager.getPendingRequestsFor(team.getName());
            
            if (!incomingRequests.isEmpty()) {
                int requestCount = incomingRequests.size();
                
                messageManager.sendMessage(player, Message.TEAM_PENDING_ALLIANCE_REQUESTS, requestCount);
                
                // Only the leader gets clickable buttons, and only for the first request; the rest
                // are counted. For example, three requests show the first one and then "2 more".
                if (team.isLeader(player.getUniqueId())) {
                    messageManager.sendMessage(player, Message.TEAM_USE_ALLY_STATUS);
                    
                    AllianceRequest firstRequest = incomingRequests.get(0);
                    Team fromTeam = teamManager.getTeam(firstRequest.getFromTeam());
                    // Falls back to white when the requesting team can no longer be found.
                    ChatColor fromColor = (fromTeam != null) ? fromTeam.getColor() : ChatColor.WHITE;
                    
                    String timeLeft = firstRequest.getFormattedTimeRemaining();
                    
                    // Legacy color codes are placed in the component text, while the buttons use
                    // the BungeeCord color setters.
                    net.md_5.bungee.api.chat.TextComponent message = new net.md_5.bungee.api.chat.TextComponent(
                        ChatColor.GRAY + "  From " + fromColor + firstRequest.getFromTeam() + ChatColor.GRAY + 
                        " (expires in " + timeLeft + ") "
                    );
                    
                    net.md_5.bungee.api.chat.TextComponent acceptButton = new net.md_5.bungee.api.chat.TextComponent("[Accept]");
                    acceptButton.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                    acceptButton.setBold(true);
                    // Clicking makes the client run the ally accept command with the requesting
                    // team's name, so the usual command checks still apply.
                    acceptButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                        "/team ally accept " + firstRequest.getFromTeam()
                    ));
                    acceptButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                        net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.ComponentBuilder(
                            this.messageManager.getMessage(player, Message.ALLY_CLICK_ACCEPT)
                        ).create()
                    ));
                    
                    net.md_5.bungee.api.chat.TextComponent separator = new net.md_5.bungee.api.chat.TextComponent(" ");
                    
                    net.md_5.bungee.api.chat.TextComponent denyButton = new net.md_5.bungee.api.chat.TextComponent("[Deny]");
                    denyButton.setColor(net.md_5.bungee.api.ChatColor.RED);
                    denyButton.setBold(true);
                    // The deny button mirrors the accept button but runs the deny subcommand.
                    denyButton.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(
                        net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND,
                        "/team ally deny " + firstRequest.getFromTeam()
                    ));
                    denyButton.setHoverEvent(new net.md_5.bungee.api.chat.HoverEvent(
                        net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                        new net.md_5.bungee.api.chat.ComponentBuilder(
                            this.messageManager.getMessage(player, Message.ALLY_CLICK_DENY)
                        ).create()
                    ));
                    
                    message.addExtra(acceptButton);
                    message.addExtra(separator);
                    message.addExtra(denyButton);
                    
                    // Components are sent through spigot() because plain sendMessage takes only
                    // strings and cannot carry click or hover events.
                    player.spigot().sendMessage(message);
                    
                    if (requestCount > 1) {
                        messageManager.sendMessage(player, Message.TEAM_MORE_REQUESTS, requestCount - 1);
                    }
                } else {
                    messageManager.sendMessage(player, Message.TEAM_CONTACT_LEADER);
                }
            }
        }
    }

    /**
     * Sets chat display name, tab name and name tag from the player's current team. The display
     * name has a space after the bracket and the tab name has none: "[Red] Steve" in chat,
     * "[Red]Steve" in the tab list.
     */
    public void updatePlayerDisplayName(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        
        if (team != null) {
            String displayName = ChatColor.GRAY + "[" + team.getColor() + team.getName() + 
                               ChatColor.GRAY + "] " + ChatColor.WHITE + player.getName();
            player.setDisplayName(displayName);
            
            String tabListName = ChatColor.GRAY + "[" + team.getColor() + team.getName() + 
                               ChatColor.GRAY + "]" + ChatColor.WHITE + player.getName();
            player.setPlayerListName(tabListName);
            
            // Update nametag based on platform
            if (ServerPlatform.isFolia()) {
                if (nameTagManager != null) {
                    // The prefix and color are built before scheduling so the task gets fixed
                    // values and does not look the team up again.
                    String prefix = ChatColor.GRAY + "[" + team.getColor() + team.getName() + 
                                  ChatColor.GRAY + "]" + ChatColor.RESET;
                    ChatColor teamColor = team.getColor();
                
                    player.getScheduler().run(plugin, (task) -> {
                        nameTagManager.updatePlayerNameTag(player, prefix, teamColor);
                    }, null);
                }
            } else {
                // Paper: Use scoreboard teams
                Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                // Scoreboard entries are player names, and each name can be in only one scoreboard
                // team, so it is first removed from whatever team holds it.
                org.bukkit.scoreboard.Team oldTeam = scoreboard.getEntryTeam(player.getName());
                if (oldTeam != null) {
                    oldTeam.removeEntry(player.getName());
                }
                
                // One shared scoreboard team per plugin team, created on first use; team Red maps
                // to "team_Red".
                String teamId = "team_" + team.getName();
                org.bukkit.scoreboard.Team scoreboardTeam = scoreboard.getTeam(teamId);
                if (scoreboardTeam == null) {
                    scoreboardTeam = scoreboard.registerNewTeam(teamId);
                }
                
                String prefix = ChatColor.GRAY + "[" + team.getColor() + team.getName() + 
                              ChatColor.GRAY + "]" + ChatColor.RESET;
                // The prefix is rewritten on every call, so a changed team color or name reaches
                // all members who share this scoreboard team.
                scoreboardTeam.setPrefix(prefix);
                
                if (!scoreboardTeam.hasEntry(player.getName())) {
                    scoreboardTeam.addEntry(player.getName());
                }
            }
        } else {
            // Without a team, both names go back to the plain player name.
            player.setPlayerListName(player.getName());
            player.setDisplayName(player.getName());
            
            // Reset nametag based on platform
            if (ServerPlatform.isFolia()) {
                if (nameTagManager != null) {
                    player.getScheduler().run(plugin, (task) -> {
                        nameTagManager.resetPlayerNameTag(player);
                    }, null);
                }
            } else {
                // Paper: Reset scoreboard teams
                Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
                org.bukkit.scoreboard.Team oldTeam = scoreboard.getEntryTeam(player.getName());
                if (oldTeam != null) {
                    oldTeam.removeEntry(player.getName());
                }
                
                // Teamless players are put in a shared "no_team" entry with empty prefix and
                // suffix, created on first need.
                org.bukkit.scoreboard.Team resetTeam = scoreboard.getTeam("no_team");
                if (resetTeam == null) {
                    resetTeam = scoreboard.registerNewTeam("no_team");
                    resetTeam.setPrefix("");
                    resetTeam.setSuffix("");
                }
                if (!resetTeam.hasEntry(player.getName())) {
                    resetTeam.addEntry(player.getName());
                }
            }
        }
    }
    
    public void updateAllTeamMemberDisplays(Team team) {
        // Only online members are refreshed; offline members get updated on their next join
        // through onPlayerJoin.
        for (UUID memberUUID : team.getMembers()) {
            Player member = Bukkit.getPlayer(memberUUID);
            if (member != null && member.isOnline()) {
                updatePlayerDisplayName(member);
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        
        // Reply mode is cleared on quit, so it is off again when the player rejoins.
        Command.disableRToggle(playerUUID);
        
        if (Command.isLightMode(playerUUID)) {
            // disableLightMode runs before the flag is cleared, so the teammates in this player's
            // set are still un-glowed while the packets can still be sent.
            disableLightMode(player);
            Command.disableLightMode(playerUUID);
        }
        
        // Clean up based on platform
        if (ServerPlatform.isFolia()) {
            if (nameTagManager != null) {
                // Folia cleanup is sent to the global region scheduler rather than to the leaving
                // player's own scheduler.
                Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
                    nameTagManager.cleanup(player);
                });
            }
        } else {
            // Paper: Remove from scoreboard teams
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            
            // Removing the name here undoes the entry added in updatePlayerDisplayName;
            // onPlayerJoin adds it back.
            org.bukkit.scoreboard.Team scoreboardTeam = scoreboard.getEntryTeam(player.getName());
            if (scoreboardTeam != null) {
                scoreboardTeam.removeEntry(player.getName());
            }
        }
        
        Team team = teamManager.getPlayerTeam(playerUUID);
        // The quitter is removed from every teammate's glow set so those teammates' later
        // disableLightMode skips them; onPlayerJoin adds them back if the teammate still has light
        // mode on.
        if (team != null && protocolLibAvailable) {
            for (UUID memberUUID : team.getMembers()) {
                if (!memberUUID.equals(playerUUID)) {
                    Set<UUID> glowingSet = glowingPlayers.get(memberUUID);
                    if (glowingSet != null) {
                        glowingSet.remove(playerUUID);
                    }
                }
            }
        }
    }
    
    /**
     * Returns false and tells the player when ProtocolLib cannot be used. Otherwise it glows every
     * online teammate for this player only and stores a new set that replaces any earlier one.
     */
    public boolean enableLightMode(Player player, Team team) {
        if (!protocolLibAvailable || protocolManager == null) {
            messageManager.sendMessage(player, Message.TEAM_LIGHT_NOT_AVAILABLE);
            return false;
        }
        
        // A concurrent key set, because onPlayerJoin and onPlayerQuit can change it while
        // disableLightMode may be reading it.
        Set<UUID> glowingSet = ConcurrentHashMap.newKeySet();
        
        for (UUID memberUUID : team.getMembers()) {
            if (!memberUUID.equals(player.getUniqueId())) {
                Player teammate = Bukkit.getPlayer(memberUUID);
                if (teammate != null && teammate.isOnline()) {
                    sendGlowPacket(player, teammate, true);
                    glowingSet.add(memberUUID);
                }
            }
        }
        
        glowingPlayers.put(player.getUniqueId(), glowingSet);
        return true;
    }
    
    public boolean isProtocolLibAvailable() {
        // True only when ProtocolLib was detected and its manager was obtained.
        return protocolLibAvailable && protocolManager != null;
    }
    
    public void disableLightMode(Player player) {
        if (!protocolLibAvailable || protocolManager == null) {
            return;
        }
        
        // Removing the entry before sending ensures a second call finds nothing and sends no more
        // packets.
        Set<UUID> glowingSet = glowingPlayers.remove(player.getUniqueId());
        if (glowingSet != null) {
            for (UUID memberUUID : glowingSet) {
                Player teammate = Bukkit.getPlayer(memberUUID);
                if (teammate != null && teammate.isOnline()) {
                    // Teammates who went offline are skipped; their entity is not visible to the
                    // viewer anyway.
                    sendGlowPacket(player, teammate, false);
                }
            }
        }
    }
    
    /**
     * Sends one metadata packet to viewer alone, so other players' view of target is unchanged.
     */
    private void sendGlowPacket(Player viewer, Player target, boolean glowing) {
        try {
            PacketContainer packet = protocolManager.createPacket(PacketType.Play.Server.ENTITY_METADATA);
            // Integer field 0 of the packet is the entity id that the client applies the metadata
            // to.
            packet.getIntegers().write(0, target.getEntityId());
            
            // flags is the target's own flag byte (burning, sneaking, sprinting, invisible...)
            // with 0x40 added when glowing, written as the single byte value at metadata index 0.
            byte flags = WrappedDataWatcher.getEntityWatcher(target).getByte(0);
            // With glowing false the flags are sent as read, which replaces the glow bit the
            // viewer was shown with the target's state as the server sees it.
            if (glowing) flags |= 0x40;
            
            WrappedDataWatcher.Serializer serializer = WrappedDataWatcher.Registry.get(Byte.class);
            // The flag byte is wrapped with the Byte serializer at index 0 and written as the
            // packet's data-value list, the form this packet takes.
            WrappedDataValue dataValue = new WrappedDataValue(0, serializer, flags);
            
            List<WrappedDataValue> wrappedDataValueList = new ArrayList<>();
            wrappedDataValueList.add(dataValue);
            packet.getDataValueCollectionModifier().write(0, wrappedDataValueList);
            
            protocolManager.sendServerPacket(viewer, packet);
        } catch (Exception e) {
            Bukkit.getLogger().warning("Failed to send glow packet: " + e.getMessage());
        }
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Does nothing unless the plugin's spectator-mode setting is on.
        if (!plugin.isSpecModeEnabled()) {
            return;
        }
        
        Player player = event.getEntity();
        
        // The game mode is changed on the dying player's entity scheduler, not directly inside the
        // death event.
        entityScheduler.runOnEntity(plugin, player, () -> {
            player.setGameMode(GameMode.SPECTATOR);
        });
    }
    
    // Method to initialize existing online players
    public void initializeExistingPlayers() {
        // Only Folia runs this; on other platforms it does nothing, and those players get updated
        // at their next join or team change.
        if (ServerPlatform.isFolia() && nameTagManager != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each player is registered as a viewer before their name is refreshed, both on
                // that player's own scheduler.
                player.getScheduler().run(plugin, (task) -> {
                    nameTagManager.registerViewer(player);
                    updatePlayerDisplayName(player);
                }, null);
            }
        }
    }
    
    public void closeNameTagManager() {
        // Safe to call on any platform because nameTagManager is null outside Folia.
        if (nameTagManager != null) {
            nameTagManager.close();
        }
    }
}
