// The srnkSMP stand-in server (stand-in for a Paper server): loads the plugin, runs console lines and ticks, and prints what players and the console receive.
package dev.lz1.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A stand-in server for one plugin: no world, no network, no clients; players are names typed at
 * its console. {@link #start} loads and enables the plugin, {@link #run} handles one console line
 * and then runs one tick, {@link #stop} disables the plugin. All state lives in the instance;
 * the Bukkit facade points at the server from start to stop.
 */
public final class StandInServer implements Server {
    private static final String INTERNAL_ERROR = "An internal error occurred while attempting to perform this command";
    private static final String PLAYERS_FILE = "players.yml";

    private final Path folder;
    private final Output output;
    private final Logger logger;
    private final TickScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final StandInScoreboard scoreboard = new StandInScoreboard();
    private final ConsoleSender console;
    private final World world = () -> "world";
    /** Every player seen, this run or before, by UUID in first-seen order. */
    private final Map<UUID, StandInOfflinePlayer> known = new LinkedHashMap<>();
    /** The players online, in join order. */
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    /** Operators and granted permissions by lower-case player name, for this run only. */
    private final Set<String> operators = new HashSet<>();
    private final Map<String, Set<String>> granted = new HashMap<>();
    private int nextEntityId = 1;

    private PluginDescription description;
    private PluginClassLoader classLoader;
    private JavaPlugin plugin;
    private boolean enabled;
    private boolean stopped;

    private StandInServer(Path folder, Consumer<String> sink) {
        this.folder = folder;
        this.output = new Output(sink);
        this.logger = output.newLogger(null);
        this.scheduler = new TickScheduler(logger);
        this.pluginManager = new StandInPluginManager(logger, this::isPluginEnabled);
        this.console = new ConsoleSender(output);
    }

    // In-process API

    /**
     * Starts a server on the folder (created if missing): remembers the players of earlier runs,
     * then loads the plugin from its jar or classes folder and enables it. Every output line goes
     * to the consumer.
     */
    public static StandInServer start(Path serverFolder, Path pluginJarOrDir, Consumer<String> output) {
        StandInServer server = new StandInServer(serverFolder, output);
        Bukkit.setServer(server);
        server.loadPlayers();
        server.loadPlugin(pluginJarOrDir);
        return server;
    }

    /** Handles one console line, as read from standard input, then runs one tick ("wait n" runs n ticks). */
    public void run(String consoleLine) {
        if (stopped) {
            throw new IllegalStateException("The stand-in server has stopped");
        }
        String line = consoleLine.endsWith("\r") ? consoleLine.substring(0, consoleLine.length() - 1) : consoleLine;
        if (line.isBlank()) {
            return;
        }
        boolean ticked;
        try {
            ticked = handle(line);
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "The host failed on the line: " + line, e);
            ticked = false;
        }
        if (!ticked && !stopped) {
            scheduler.tick();
        }
    }

    /** Disables the plugin, records last played for the players online, and saves the players; later calls do nothing. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        disablePlugin();
        long now = System.currentTimeMillis();
        for (StandInPlayer player : online.values()) {
            player.lastPlayed = now;
            player.playedBefore = true;
        }
        savePlayers();
        if (classLoader != null) {
            try {
                classLoader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not close the plugin's class loader", e);
            }
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /** {@code java -jar standin-server.jar <plugin jar or folder> [server folder]}: console lines from standard input. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java -jar standin-server.jar <plugin jar or folder> [server folder]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = start(Path.of(args.length > 1 ? args[1] : "run"), Path.of(args[0]), out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
        out.flush();
        System.exit(0);
    }

    // The plugin

    private void loadPlugin(Path source) {
        try {
            if (!Files.exists(source)) {
                throw new IOException("no such file or folder");
            }
            classLoader = new PluginClassLoader(source.toUri().toURL(), StandInServer.class.getClassLoader());
            URL yml = classLoader.ownResource("plugin.yml");
            if (yml == null) {
                throw new IOException("it holds no plugin.yml");
            }
            description = PluginDescription.read(openUncached(yml));
            Class<?> mainClass = Class.forName(description.main, true, classLoader);
            plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            Path dataFolder = folder.resolve("plugins").resolve(description.name);
            plugin.init(description.name, dataFolder.toFile(), output.newLogger(description.name), classLoader,
                    description.commands);
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load the plugin from " + source, e);
            plugin = null;
            return;
        }
        plugin.getLogger().info("Enabling " + description.fullName());
        enabled = true;
        try {
            // No PluginEnableEvent fires after onEnable, and disablePlugin fires no
            // PluginDisableEvent, as Bukkit's plugin manager would.
            plugin.onEnable();
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.fullName(), thrown);
            disablePlugin();
        }
    }

    private void disablePlugin() {
        if (!enabled) {
            return;
        }
        plugin.getLogger().info("Disabling " + description.fullName());
        try {
            plugin.onDisable();
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + description.fullName(), thrown);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
        enabled = false;
    }

    private boolean isPluginEnabled(String name) {
        return enabled && description.name.equals(name);
    }

    private static InputStream openUncached(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    // Console lines

    /** Handles the line; returns true if it ran its own ticks (wait) or stopped the server. */
    private boolean handle(String line) {
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return false;
        }
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        if (word.length() > 1 && word.endsWith(":")) {
            StandInPlayer player = onlinePlayer(word.substring(0, word.length() - 1));
            if (player == null) {
                return false;
            }
            if (rest.startsWith("/")) {
                dispatch(player, rest.substring(1));
            } else {
                chat(player, rest);
            }
            return false;
        }
        String[] args = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
        switch (word) {
            case "join" -> {
                if (args.length == 1 || args.length == 2) {
                    join(args[0], args.length == 2 ? args[1] : "en_us");
                } else {
                    host("Usage: join <player> [locale]");
                }
            }
            case "quit" -> {
                StandInPlayer player = args.length == 1 ? onlinePlayer(args[0]) : usage("quit <player>");
                if (player != null) {
                    quit(player);
                }
            }
            case "tab" -> tab(rest);
            case "op", "deop" -> {
                if (args.length == 1) {
                    if (word.equals("op")) {
                        operators.add(args[0].toLowerCase(Locale.ROOT));
                    } else {
                        operators.remove(args[0].toLowerCase(Locale.ROOT));
                    }
                } else {
                    host("Usage: " + word + " <player>");
                }
            }
            case "perm" -> {
                if (args.length == 2) {
                    granted.computeIfAbsent(args[0].toLowerCase(Locale.ROOT), name -> new HashSet<>())
                            .add(args[1].toLowerCase(Locale.ROOT));
                } else {
                    host("Usage: perm <player> <node>");
                }
            }
            case "give" -> give(args);
            case "move" -> move(args);
            case "hit" -> {
                StandInPlayer attacker = args.length == 2 ? onlinePlayer(args[0]) : usage("hit <attacker> <victim>");
                StandInPlayer victim = attacker != null ? onlinePlayer(args[1]) : null;
                if (victim != null) {
                    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, 1.0);
                    // The victim takes no damage whatever the outcome; only whether the event was
                    // cancelled is printed.
                    pluginManager.callEvent(event);
                    output.line("", event.isCancelled() ? "hit cancelled" : "hit allowed");
                }
            }
            case "die" -> {
                StandInPlayer player = args.length == 1 ? onlinePlayer(args[0]) : usage("die <player>");
                if (player != null) {
                    // Only the event fires: nothing drops, no death message is sent, and the
                    // player is neither killed nor respawned.
                    pluginManager.callEvent(new PlayerDeathEvent(player));
                }
            }
            case "wait" -> {
                Integer ticks = args.length == 1 ? parseInt(args[0]) : null;
                if (ticks == null || ticks < 0) {
                    host("Usage: wait <ticks>");
                    return false;
                }
                waitTicks(ticks);
                return true;
            }
            case "info" -> info(args);
            case "stop" -> {
                stop();
                return true;
            }
            default -> host("Unknown console line: " + line);
        }
        return false;
    }

    private void join(String name, String locale) {
        if (!name.matches("\\w{1,16}")) {
            host("Not a player name: " + name);
            return;
        }
        if (getPlayerExact(name) != null) {
            host(name + " is already online");
            return;
        }
        UUID uuid = StandInOfflinePlayer.offlineUuid(name);
        StandInOfflinePlayer record = known.get(uuid);
        StandInPlayer player;
        if (record instanceof StandInPlayer) {
            player = (StandInPlayer) record;
        } else {
            // The first spawn is always 0, 64, 0 in the one named world, not a world's spawn point
            // as on a server.
            player = new StandInPlayer(this, name, uuid, nextEntityId++, new Location(world, 0, 64, 0));
            if (record != null) {
                player.firstPlayed = record.firstPlayed;
                player.playedBefore = true;
            }
        }
        long now = System.currentTimeMillis();
        if (player.firstPlayed == 0) {
            player.firstPlayed = now;
        }
        player.lastPlayed = now;
        player.joined(locale.toLowerCase(Locale.ROOT));
        known.put(uuid, player);
        online.put(uuid, player);
        savePlayers();
        // Only the join event fires, with the player already online and saved, and no join message
        // is sent; Bukkit fires login events first and broadcasts the event's join message.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        // No quit message goes out after the event, unlike Bukkit, which broadcasts the event's
        // quit message.
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        player.lastPlayed = System.currentTimeMillis();
        player.playedBefore = true;
        savePlayers();
    }

    private void chat(StandInPlayer player, String message) {
        // The event fires on the console thread, where Bukkit fires player chat asynchronously,
        // off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String text;
        try {
            text = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        } catch (java.util.IllegalFormatException e) {
            logger.log(Level.WARNING, "Bad chat format: " + event.getFormat(), e);
            return;
        }
        // Every online player gets the line whatever the event's recipient set holds, and the
        // console prints no copy, whereas Bukkit sends only to the recipients and logs the chat.
        for (StandInPlayer recipient : List.copyOf(online.values())) {
            recipient.sendMessage(text);
        }
    }

    /** Runs a command line (without its slash) for the sender, as a server does. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String typed = parts.length == 0 ? "" : parts[0];
        String label = typed.toLowerCase(Locale.ROOT);
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + typed);
            return;
        }
        if (!enabled) {
            sender.sendMessage("Cannot run /" + label + ": " + description.name + " is disabled");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // No permission named for the command in plugin.yml is tested before the executor
            // runs, as Bukkit's PluginCommand does; PluginDescription reads no such key.
            boolean done = command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args);
            if (!done && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable thrown) {
            logger.log(Level.SEVERE, "Unhandled exception running command '" + commandLine + "' in " + description.fullName(), thrown);
            sender.sendMessage(INTERNAL_ERROR);
        }
    }

    /** "tab &lt;player&gt; /&lt;command&gt; [args]": prints "[tab] " and the completions of the last word. */
    private void tab(String rest) {
        int space = rest.indexOf(' ');
        if (space < 0 || !rest.startsWith("/", space + 1)) {
            host("Usage: tab <player> /<command> [args]");
            return;
        }
        StandInPlayer player = onlinePlayer(rest.substring(0, space));
        if (player == null) {
            return;
        }
        String[] parts = rest.substring(space + 2).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        List<String> completions = new ArrayList<>();
        if (parts.length == 1) {
            if (description != null && enabled) {
                for (PluginCommand command : description.commands.values()) {
                    if (command.getName().startsWith(label)) {
                        completions.add(command.getName());
                    }
                }
            }
        } else {
            PluginCommand command = findCommand(label);
            // With no completer, or a null result, nothing is offered, whereas Bukkit falls back
            // to the online player names that match the last word.
            TabCompleter completer = command == null || !enabled ? null : command.getTabCompleter();
            if (completer != null) {
                try {
                    List<String> result = completer.onTabComplete(player, command, label, Arrays.copyOfRange(parts, 1, parts.length));
                    if (result != null) {
                        completions.addAll(result);
                    }
                } catch (Throwable thrown) {
                    logger.log(Level.SEVERE, "Unhandled exception completing '" + rest.substring(space + 1) + "' in " + description.fullName(), thrown);
                }
            }
        }
        output.line("[tab]", String.join(" ", completions));
    }

    private PluginCommand findCommand(String label) {
        if (description == null || plugin == null) {
            return null;
        }
        PluginCommand command = description.commands.get(label);
        if (command == null) {
            for (PluginCommand candidate : description.commands.values()) {
                if (candidate.getAliases().contains(label)) {
                    return candidate;
                }
            }
        }
        return command;
    }

    private void give(String[] args) {
        if (args.length < 2 || args.length > 3) {
            host("Usage: give <player> <material> <amount>");
            return;
        }
        StandInPlayer player = onlinePlayer(args[0]);
        if (player == null) {
            return;
        }
        Material material = Material.matchMaterial(args[1]);
        Integer amount = args.length == 3 ? parseInt(args[2]) : Integer.valueOf(1);
        if (material == null || amount == null || amount < 1) {
            host(material == null ? "Unknown material: " + args[1] : "Not an amount: " + args[2]);
            return;
        }
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(new ItemStack(material, amount));
        if (!leftover.isEmpty()) {
            host(player.getName() + "'s inventory is full; " + leftover.get(0).getAmount() + " " + material + " did not fit");
        }
    }

    private void move(String[] args) {
        if (args.length != 4) {
            host("Usage: move <player> <x> <y> <z>");
            return;
        }
        StandInPlayer player = onlinePlayer(args[0]);
        if (player == null) {
            return;
        }
        try {
            player.teleport(new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3])));
        } catch (NumberFormatException e) {
            host("Not a position: " + args[1] + " " + args[2] + " " + args[3]);
        }
    }

    private void info(String[] args) {
        if (args.length != 1) {
            host("Usage: info <player>");
            return;
        }
        StandInPlayer player = null;
        for (StandInOfflinePlayer record : known.values()) {
            if (record instanceof StandInPlayer && record.getName().equalsIgnoreCase(args[0])) {
                player = (StandInPlayer) record;
            }
        }
        if (player == null) {
            host(args[0] + " has not joined since the server started");
            return;
        }
        Team team = scoreboard.getEntryTeam(player.getName());
        Location at = player.getLocation();
        List<String> stacks = player.inventory().describe();
        output.line("[info]", "display name: " + player.getDisplayName());
        output.line("[info]", "tab-list name: " + player.getPlayerListName());
        output.line("[info]", "team: " + (team == null ? "none" : team.getName()) + " prefix: " + (team == null ? "" : team.getPrefix()));
        output.line("[info]", "game mode: " + player.getGameMode());
        output.line("[info]", "location: " + at.getWorld().getName() + " " + number(at.getX()) + " " + number(at.getY()) + " " + number(at.getZ()));
        output.line("[info]", "inventory: " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)));
    }

    private void waitTicks(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            scheduler.tick();
        }
    }

    /** The online player of that name (ignoring case), or null after saying so. */
    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            host(name + " is not online");
        }
        return player;
    }

    private StandInPlayer usage(String usage) {
        host("Usage: " + usage);
        return null;
    }

    /** A line from the host itself, about a console line it could not carry out. */
    private void host(String text) {
        output.line("[host]", text);
    }

    private static Integer parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A coordinate: whole numbers without ".0". */
    private static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
    }

    // Players remembered between runs

    private void loadPlayers() {
        Path file = folder.resolve(PLAYERS_FILE);
        if (!Files.exists(file)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object document = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            Object players = document instanceof Map ? ((Map<?, ?>) document).get("players") : null;
            if (!(players instanceof List)) {
                return;
            }
            for (Object entry : (List<?>) players) {
                Map<?, ?> fields = (Map<?, ?>) entry;
                UUID uuid = UUID.fromString(String.valueOf(fields.get("uuid")));
                known.put(uuid, new StandInOfflinePlayer(this, String.valueOf(fields.get("name")), uuid,
                        ((Number) fields.get("first-played")).longValue(),
                        ((Number) fields.get("last-played")).longValue(), true));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not read " + file + "; no players are remembered", e);
            known.clear();
        }
    }

    private void savePlayers() {
        List<Map<String, Object>> players = new ArrayList<>();
        for (StandInOfflinePlayer player : known.values()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("name", player.getName());
            fields.put("uuid", player.getUniqueId().toString());
            fields.put("first-played", player.firstPlayed);
            fields.put("last-played", player.lastPlayed);
            players.add(fields);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path file = folder.resolve(PLAYERS_FILE);
        try {
            Files.createDirectories(folder);
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new Yaml(options).dump(Map.of("players", players), out);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save " + file, e);
        }
    }

    // For the stand-in's players

    Output output() {
        return output;
    }

    TickScheduler scheduler() {
        return scheduler;
    }

    boolean isOp(String name) {
        return operators.contains(name.toLowerCase(Locale.ROOT));
    }

    /** An operator holds every permission; otherwise a granted one; otherwise plugin.yml's default. */
    boolean hasPermission(String name, String node) {
        // An operator passes every node, even one whose default is false or not op, which Bukkit
        // denies to operators unless granted.
        if (isOp(name)) {
            return true;
        }
        String key = node.toLowerCase(Locale.ROOT);
        if (granted.getOrDefault(name.toLowerCase(Locale.ROOT), Set.of()).contains(key)) {
            return true;
        }
        String byDefault = description == null ? null : description.permissionDefaults.get(key);
        return "true".equals(byDefault) || "not op".equals(byDefault);
    }

    // Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** No Minecraft version: the scoreboard library finds no packet adapter for it. */
    @Override
    public String getBukkitVersion() {
        return "standin";
    }

    /**
     * One object answers all three scheduler calls, where Paper keeps separate Bukkit,
     * global-region and async schedulers.
     */
    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboard;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot is returned, whereas Bukkit returns an unmodifiable live view of the online
        // players.
        return List.copyOf(online.values());
    }

    /** By exact name ignoring case, else the online player whose name starts with it (the shortest such name). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (StandInPlayer player : online.values()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player the server knows by that UUID, or one with no name who has never played. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInOfflinePlayer player = known.get(id);
        return player != null ? player : new StandInOfflinePlayer(this, null, id, 0, 0, false);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }
}
