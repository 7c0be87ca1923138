package dev.lz1.srnkSMP;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages all plugin messages with multilingual support.
 *
 * This manager implements an efficient message lookup system using language files
 * stored in the plugin's lang/messages_[language].yml, which are copied from
 * classpath resources when missing.
 *
 * The manager can be reloaded at runtime.
 *
 */
public class MessageManager {

    /**
     * Fallback language for unknown codes and missing keys, and always the language for console
     * senders.
     */
    private final JavaPlugin plugin;
    private final Map<String, FileConfiguration> messages;
    private static final String DEFAULT_LANGUAGE = "en";
    private Set<String> availableLanguages;
    private PlayerPreferenceManager preferenceManager;

    /**
     * Constructs a new MessageManager.
     *
     * @param plugin The plugin instance
     */
    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        this.availableLanguages = new HashSet<>();
        // Runs before setPreferenceManager can be called, so until then getPlayerLanguage relies
        // on the client locale alone.
        loadMessages();
    }

    /**
     * Sets the player preference manager for language lookups.
     *
     * @param preferenceManager The preference manager instance
     */
    public void setPreferenceManager(PlayerPreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /**
     * Loads all message files from the plugin directory.
     */
    private void loadMessages() {
        // English and Japanese are loaded first so their resource files get copied into lang/
        // before the directory scan; on a first run the scan would otherwise find nothing.
        loadLanguage(DEFAULT_LANGUAGE);
        loadLanguage("ja"); // Load Japanese by default

        // Dynamically detect available languages
        loadAvailableLanguages();

        // Load any additional languages found (excluding backups)
        for (String lang : availableLanguages) {
            // Skips languages already loaded above, so their files are not migrated or parsed a
            // second time.
            if (!messages.containsKey(lang)) {
                loadLanguage(lang);
            }
        }

        plugin.getLogger().info("Available languages: " + String.join(", ", availableLanguages));
    }


    /**
     * Clears and reloads all message files.
     */
    public void reload() {
        // Only the parsed files are dropped; loadAvailableLanguages clears and rebuilds the
        // language set itself.
        this.messages.clear();
        loadMessages();
    }

    /**
     * Dynamically detects available language files in the lang directory.
     * Excludes backup files (those with timestamp pattern) and the "auto" keyword.
     */
    public void loadAvailableLanguages() {
        availableLanguages.clear();
        File langDir = new File(plugin.getDataFolder(), "lang");

        if (langDir.exists() && langDir.isDirectory()) {
            // The regex excludes backups written by migrateLangIfNeeded, e.g.
            // messages_en_backup_<8 digits>_<6 digits>.yml, because ".*" matches "en_backup".
            File[] files = langDir.listFiles((dir, name) ->
                name.startsWith("messages_") && name.endsWith(".yml") &&
                !name.matches("messages_.*_\\d{8}_\\d{6}\\.yml") // Exclude backups
            );

            if (files != null) {
                for (File file : files) {
                    // The code is whatever lies between the prefix and the suffix, e.g.
                    // messages_pt_BR.yml gives "pt_BR".
                    String lang = file.getName().replace("messages_", "").replace(".yml", "");
                    // "auto" is never listed as a language, in any letter case.
                    if (!lang.equalsIgnoreCase("auto")) {
                        availableLanguages.add(lang);
                    }
                }
            }
        }
    }

    /**
     * Returns the set of available language codes.
     *
     * @return Set of available language codes
     */
    public Set<String> getAvailableLanguages() {
        // Returns a copy so callers cannot change the internal set.
        return new HashSet<>(availableLanguages);
    }

    /**
     * Checks if a language is available.
     *
     * @param language The language code to check
     * @return true if the language file exists
     */
    public boolean isValidLanguage(String language) {
        // Case-sensitive, and true only for files found by the last scan, even if their load
        // failed.
        return availableLanguages.contains(language);
    }

    /**
     * Gets a valid default language, falling back to "en" if the specified language doesn't exist.
     *
     * @param language The language code to validate
     * @return The validated language code (or "en" if invalid)
     */
    public String getValidatedDefaultLanguage(String language) {
        if (isValidLanguage(language)) {
            return language;
        }

        // No warning when "en" itself was requested, since the result is the same.
        if (!language.equals("en")) {
            plugin.getLogger().warning("Default language '" + language + "' not found. Falling back to 'en'.");
        }

        // Returned even when no English file is present.
        return "en";
    }

    /**
     * Loads a specific language file.
     *
     * @param language The language code
     */
    private void loadLanguage(String language) {
        String fileName = "messages_" + language + ".yml";

        // Ensure lang folder exists
        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        File langFile = new File(langFolder, fileName);

        // Save default language file from resources if it doesn't exist
        if (!langFile.exists()) {
            // A missing file is seeded from the bundled resource; a fresh copy is current, so it
            // skips migration.
            copyResourceToLang(fileName, langFile);
            // No resource for this code means the language is not registered, and getMessage falls
            // back to English for it.
            if (!langFile.exists()) {
                return;
            }
        } else {
            // Migrates before parsing, so the cached config holds the merged result.
            migrateLangIfNeeded(fileName, langFile);
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(langFile);
        messages.put(language, config);
        plugin.getLogger().info("Loaded " + fileName);
    }

    private void copyResourceToLang(String fileName, File langFile) {
        InputStream inputStream = plugin.getResource(fileName);
        if (inputStream != null) {
            try (inputStream) {
                // Files.copy fails if the target exists, so callers must make sure langFile is
                // absent first.
                Files.copy(inputStream, langFile.toPath());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to copy " + fileName + " to lang folder: " + e.getMessage());
            }
        } else {
            plugin.getLogger().warning("Could not find " + fileName + " in resources!");
        }
    }

    private void migrateLangIfNeeded(String fileName, File langFile) {
        // Migration is on unless auto_upgrade.lang is set to false.
        if (!plugin.getConfig().getBoolean("auto_upgrade.lang", true)) return;

        FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(langFile);
        // A file without a version key counts as version 0.
        int deployedVersion = oldConfig.getInt("version", 0);
        int resourceVersion = getLangResourceVersion(fileName);

        // Migrates only when the bundled version is strictly newer, e.g. deployed 2 and bundled 3;
        // a missing resource reports 0 and never triggers it.
        if (resourceVersion <= deployedVersion) return;

        plugin.getLogger().info(fileName + " has been updated.");

        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        File backupFile = new File(langFile.getParentFile(),
                fileName.replace(".yml", "_backup_" + timestamp + ".yml"));
        // Moving the old file away frees the path for copyResourceToLang and keeps the user's
        // edits on disk.
        langFile.renameTo(backupFile);

        copyResourceToLang(fileName, langFile);
        if (!langFile.exists()) {
            // If no new file appeared, the backup is restored so the language keeps its previous
            // content.
            backupFile.renameTo(langFile);
            return;
        }

        FileConfiguration newConfig = YamlConfiguration.loadConfiguration(langFile);
        // Carries the user's leaf values into the new file, but only for keys the new resource
        // still has. Removed keys are dropped, new keys keep their bundled text, and the new
        // version number is kept so the next load does not migrate again.
        for (String key : oldConfig.getKeys(true)) {
            if (oldConfig.isConfigurationSection(key) || key.equals("version")) continue;
            if (newConfig.contains(key)) {
                newConfig.set(key, oldConfig.get(key));
            }
        }

        try {
            // If saving fails, the file keeps the plain bundled content and the user's values
            // survive only in the backup.
            newConfig.save(langFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save migrated " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Returns 0 when the resource is missing or unreadable.
     */
    private int getLangResourceVersion(String fileName) {
        InputStream is = plugin.getResource(fileName);
        if (is == null) return 0;
        try (is) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(is));
            return config.getInt("version", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets a message for a specific player based on their language preference or locale.
     *
     * @param player The player
     * @param messageKey The message key
     * @param args Optional format arguments (placeholders: {0}, {1}, etc.)
     * @return The formatted message string
     */
    public String getMessage(Player player, Message messageKey, Object... args) {
        String language = getPlayerLanguage(player);
        return getMessage(language, messageKey, args);
    }

    /**
     * Gets a message for a specific language.
     *
     * @param language The language code
     * @param messageKey The message key
     * @param args Optional format arguments (placeholders: {0}, {1}, etc.)
     * @return The formatted message string
     */
    public String getMessage(String language, Message messageKey, Object... args) {
        // An unknown or unloaded language uses the English file for every key.
        FileConfiguration config = messages.get(language);
        if (config == null) {
            config = messages.get(DEFAULT_LANGUAGE);
        }

        // Keys are the enum names in lower case, e.g. TIME_FORMAT_HOURS is looked up as
        // "time_format_hours".
        String key = messageKey.name().toLowerCase();

        if (config == null) {
            // A visible placeholder is returned instead of null, so callers can always send the
            // result.
            return "[Missing: " + key + "]";
        }

        String message = config.getString(key);
        // A key missing from the chosen language is looked up in English one key at a time.
        if (message == null && !language.equals(DEFAULT_LANGUAGE)) {
            FileConfiguration defaultConfig = messages.get(DEFAULT_LANGUAGE);
            if (defaultConfig != null) {
                message = defaultConfig.getString(key);
            }
        }

        if (message == null) {
            return "[Missing: " + key + "]";
        }

        // Apply arguments if provided
        if (args.length > 0) {
            // Arguments are inserted before colour translation, so '&' codes inside argument
            // values are translated too.
            message = formatMessage(message, args);
        }

        // Translate color codes
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Gets the player's language preference.
     *
     * @param player The player
     * @return The language code
     */
    private String getPlayerLanguage(Player player) {
        // First check if player has a saved preference
        if (preferenceManager != null) {
            // A saved preference wins even if that language is not loaded; getMessage then falls
            // back to English.
            String preference = preferenceManager.getLanguage(player.getUniqueId());
            if (preference != null) {
                return preference;
            }
        }

        // Fall back to player's locale
        String locale = player.getLocale();
        // Every locale starting with "ja" maps to Japanese and all others to English; other
        // languages are reachable only through a saved preference.
        if (locale.startsWith("ja")) {
            return "ja";
        }

        return DEFAULT_LANGUAGE;
    }

    /**
     * Formats a message with arguments.
     *
     * @param message The message template
     * @param args The format arguments
     * @return The formatted message
     */
    private String formatMessage(String message, Object... args) {
        for (int i = 0; i < args.length; i++) {
            // Placeholders are replaced in index order, e.g. "{0} {1}" with (3, "hours") gives "3
            // hours". An argument whose text contains a later placeholder such as "{1}" is
            // replaced again in a later step.
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }

    /**
     * Formats a time duration for a specific player with translated units.
     *
     * @param player The player to get translations for
     * @param totalHours Total hours (for reference)
     * @param days Number of days
     * @param hours Number of hours (after subtracting days)
     * @param minutes Number of minutes (after subtracting hours)
     * @return Formatted time string with proper units
     */
    public String formatTime(Player player, long totalHours, long days, long hours, long minutes) {
        // Only the largest non-zero unit decides the format, and minutes are ignored once days or
        // hours are above 0. Days are plural only above 1, while hours and minutes are singular
        // only at exactly 1, e.g. days=1, hours=0 gives "day" and "hours".
        if (days > 0) {
            String dayUnit = days > 1 ? getMessage(player, Message.TIME_DAYS) : getMessage(player, Message.TIME_DAY);
            String hourUnit = hours != 1 ? getMessage(player, Message.TIME_HOURS) : getMessage(player, Message.TIME_HOUR);
            String format = getMessage(player, Message.TIME_FORMAT_DAYS_HOURS);
            return formatMessage(format, days, dayUnit, hours, hourUnit);
        } else if (hours > 0) {
            String hourUnit = hours != 1 ? getMessage(player, Message.TIME_HOURS) : getMessage(player, Message.TIME_HOUR);
            String format = getMessage(player, Message.TIME_FORMAT_HOURS);
            return formatMessage(format, hours, hourUnit);
        } else {
            String minuteUnit = minutes != 1 ? getMessage(player, Message.TIME_MINUTES) : getMessage(player, Message.TIME_MINUTE);
            String format = getMessage(player, Message.TIME_FORMAT_MINUTES);
            return formatMessage(format, minutes, minuteUnit);
        }
    }

    /**
     * Formats a time duration for a specific language with translated units.
     *
     * @param language The language code
     * @param totalHours Total hours (for reference)
     * @param days Number of days
     * @param hours Number of hours (after subtracting days)
     * @param minutes Number of minutes (after subtracting hours)
     * @return Formatted time string with proper units
     */
    public String formatTime(String language, long totalHours, long days, long hours, long minutes) {
        // Same rules as the Player overload, with the language given directly.
        if (days > 0) {
            String dayUnit = days > 1 ? getMessage(language, Message.TIME_DAYS) : getMessage(language, Message.TIME_DAY);
            String hourUnit = hours != 1 ? getMessage(language, Message.TIME_HOURS) : getMessage(language, Message.TIME_HOUR);
            String format = getMessage(language, Message.TIME_FORMAT_DAYS_HOURS);
            return formatMessage(format, days, dayUnit, hours, hourUnit);
        } else if (hours > 0) {
            String hourUnit = hours != 1 ? getMessage(language, Message.TIME_HOURS) : getMessage(language, Message.TIME_HOUR);
            String format = getMessage(language, Message.TIME_FORMAT_HOURS);
            return formatMessage(format, hours, hourUnit);
        } else {
            String minuteUnit = minutes != 1 ? getMessage(language, Message.TIME_MINUTES) : getMessage(language, Message.TIME_MINUTE);
            String format = getMessage(language, Message.TIME_FORMAT_MINUTES);
            return formatMessage(format, minutes, minuteUnit);
        }
    }

    /**
     * Sends a message to a player based on their language preference or locale.
     *
     * @param player The player
     * @param messageKey The message key
     * @param args Optional format arguments (placeholders: {0}, {1}, etc.)
     */
    public void sendMessage(Player player, Message messageKey, Object... args) {
        player.sendMessage(getMessage(player, messageKey, args));
    }

    /**
     * Sends a message to a CommandSender (handles both players and console).
     *
     * For console/command blocks, uses the default language.
     *
     * @param sender The command sender
     * @param messageKey The message key
     * @param args Optional format arguments (placeholders: {0}, {1}, etc.)
     */
    public void sendMessage(CommandSender sender, Message messageKey, Object... args) {
        // Non-player senders get English regardless of any locale.
        if (sender instanceof Player) {
            sendMessage((Player) sender, messageKey, args);
        } else {
            // Console always uses English
            sender.sendMessage(getMessage(DEFAULT_LANGUAGE, messageKey, args));
        }
    }

    /**
     * Broadcasts a message to all specified players using their individual languages.
     *
     * @param players The collection of players to send to
     * @param messageKey The message key
     * @param args Optional format arguments (placeholders: {0}, {1}, etc.)
     */
    public void sendMessage(Iterable<Player> players, Message messageKey, Object... args) {
        for (Player player : players) {
            // Each player gets the message in their own resolved language.
            sendMessage(player, messageKey, args);
        }
    }
}
