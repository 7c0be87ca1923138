/*
 * Starts the plugin by creating the config, message, preference, team, teleport and listener
 * objects in dependency order, then wires them into the shared command executor and tab completer
 * and schedules a repeating expiry sweep. The two scheduler adapters are made once and handed to
 * the managers that use them. The auto-spectator flag lives here and is read and set through the
 * plugin instance. On shutdown, whatever was created gets saved or closed.
 */
package dev.lz1.srnkSMP;

import dev.lz1.srnkSMP.compat.EntitySchedulerAdapter;
import dev.lz1.srnkSMP.compat.SchedulerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class. It builds the managers in the order they need each other, hands the
 * commands to one Command executor, and runs the expiry checks on a repeating task.
 */
public class SrnkSMP extends JavaPlugin {

    /**
     * Each name must be declared in plugin.yml, because getCommand returns null for an undeclared
     * command and setExecutor would then throw during enable.
     */
    private static final String[] COMMANDS = {
            "team", "ally", "tpaset", "srnksmp", "msg", "r", "rtoggle",
            "teammsg", "allychat", "tpa", "tpahere", "tpaccept", "tpdeny"
    };

    private PlayerPreferenceManager preferenceManager;
    private TeamManager teamManager;
    private TeamListener teamListener;
    private EntitySchedulerAdapter entitySchedulerAdapter;
    /**
     * Auto-spectator mode; not saved, so it is off after every start.
     */
    private volatile boolean specModeEnabled = false;

    @Override
    public void onEnable() {
        // config.yml must exist before MessageManager reads auto_upgrade.lang from it.
        ConfigManager configManager = new ConfigManager(this);
        MessageManager messageManager = new MessageManager(this);
        preferenceManager = new PlayerPreferenceManager(this);
        // Set after construction because the preference manager is created after MessageManager.
        messageManager.setPreferenceManager(preferenceManager);

        SchedulerAdapter schedulerAdapter = SchedulerAdapter.create();
        entitySchedulerAdapter = EntitySchedulerAdapter.create();
        teamManager = new TeamManager(this, messageManager, schedulerAdapter, configManager);
        TeleportManager teleportManager = new TeleportManager(this, messageManager, entitySchedulerAdapter, configManager);
        // Checked once at enable, so TeamListener keeps this flag even if ProtocolLib is enabled
        // or disabled later.
        boolean protocolLibAvailable = Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
        teamListener = new TeamListener(teamManager, protocolLibAvailable, messageManager, entitySchedulerAdapter, this);

        Command executor = new Command(teamManager, teamListener, this, teleportManager, messageManager, configManager, preferenceManager);
        for (String name : COMMANDS) {
            // One executor instance serves every name in COMMANDS, so any state it holds is shared
            // across all these commands.
            getCommand(name).setExecutor(executor);
        }
        TeamTabCompleter tabCompleter = new TeamTabCompleter(teamManager);
        getCommand("team").setTabCompleter(tabCompleter);
        getCommand("ally").setTabCompleter(tabCompleter);

        Bukkit.getPluginManager().registerEvents(teamListener, this);
        teamListener.initializeExistingPlayers();

        long interval = configManager.getExpiryCheckIntervalTicks();
        // The same value is both the first delay and the period, so the first sweep runs one
        // interval after enable rather than at once.
        schedulerAdapter.scheduleRepeatingTask(this, () -> {
            teamManager.checkExpiredInvites();
            teamManager.checkExpiredAllianceRequests();
            teamManager.checkCompletedAllianceTerminations();
            teleportManager.checkExpiredRequests();
            // Static call, so pending confirmations are checked without going through the executor
            // instance.
            Command.checkExpiredActions(messageManager);
        }, interval, interval);
    }

    @Override
    public void onDisable() {
        // Each part is null when onEnable failed before creating it.
        if (teamManager != null) {
            teamManager.saveTeams();
        }
        if (preferenceManager != null) {
            preferenceManager.savePreferences();
        }
        if (teamListener != null) {
            teamListener.closeNameTagManager();
        }
    }

    public EntitySchedulerAdapter getEntitySchedulerAdapter() {
        return entitySchedulerAdapter;
    }

    public boolean isSpecModeEnabled() {
        return specModeEnabled;
    }

    /**
     * The field is volatile, so a new value becomes visible to other threads that read it without
     * locking.
     */
    public void setSpecModeEnabled(boolean specModeEnabled) {
        this.specModeEnabled = specModeEnabled;
    }
}
