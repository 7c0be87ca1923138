package dev.lz1.srnkSMP;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Stack;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Configuration manager for srnkSMP plugin.
 * <p>
 * All configurable values are validated on reload. Invalid values are
 * automatically replaced with the previous (valid) value and a warning
 * is logged to the server console.
 *
 * <h3>Validation details:</h3>
 * <ul>
 *   <li><b>teleport.request_expire_seconds</b> - Must be a number with a minimum of 1</li>
 *   <li><b>teleport.countdown_seconds</b> - Must be a number with a minimum of 1</li>
 *   <li><b>teleport.countdown_check_interval_ticks</b> - Must be a number with a minimum of 1</li>
 *   <li><b>teleport.cost_item</b> - Must be a valid Bukkit Material name (e.g. "netherite_ingot")</li>
 * </ul>
 * <p>
 * When a value is invalid, the config file is saved with the corrected value.
 */
public class ConfigManager {

    /**
     * The initial field values serve as fallbacks when the first load meets an invalid value. On
     * later reloads the fallback is the last accepted value.
     */
    private final Plugin plugin;

    // Teleport settings (with defaults)
    private long teleportRequestExpireSeconds = 30L;
    private int teleportCountdownSeconds = 3;
    private long teleportCountdownCheckIntervalTicks = 20L;
    private Material costItem = Material.NETHERITE_INGOT;

    // Team settings (with defaults)
    private int teamMaxMembers = 12;
    private int teamMaxNameLength = 16;
    private long teamInviteExpireSeconds = 60L;

    // Confirmation settings
    private long confirmationExpireSeconds = 30L;

    // Alliance settings
    private long allianceRequestExpireHours = 72L;
    private long allianceTerminationCooldownHours = 72L;

    // System settings
    private long expiryCheckIntervalTicks = 20L;
    private long saveDelayTicks = 20L;
    private boolean plugmanIgnoreProtection = true;

    // Track whether any values were corrected during loadValues()
    private boolean configCorrected = false;

    // Auto upgrade settings
    private boolean autoUpgradeConfig = true;
    private boolean autoUpgradeLang = true;

    // Default language setting
    private String defaultLanguage = "en";
    
    // Config language setting (auto = use default-language)
    private String configLanguage = "auto";
    
    // Track previous resolved language for comparison
    private String previousResolvedLanguage = null;
    
    // Default config directory
    private File defaultConfigDir;

    /**
     * The order matters. Migration runs first because it renames an outdated config.yml and
     * recreates it itself. Templates are copied into default_config before the language switch,
     * because the switch reads its template from there. Values are validated last, against the
     * final file.
     */
    public ConfigManager(Plugin plugin) {
        this.plugin = plugin;

        // 1. Initialize default_config directory
        this.defaultConfigDir = new File(plugin.getDataFolder(), "default_config");
        
        // 2. First migrate settings from existing config.yml if needed
        migrateIfNeeded();

        // 3. Ensure config.yml exists by copying from config_en.yml template (if missing)
        saveDefaultConfigFromEn();
        
        // 4. Ensure default_config directory exists
        ensureDefaultConfigDirectory();
        
        // 5. Copy config templates to default_config directory
        copyConfigTemplates();
        
        // 6. Switch config language if needed and perform all upgrades/merges
        switchConfigLanguageIfNeeded();
        
        // 7. Load values (validated)
        loadValues();
    }

    /**
     * Reloads configuration from file and validates every value.
     */
    public void reload() {
        plugin.getLogger().info("Reloading configuration...");
        // The file is re-read before validation, while the fields still hold the previously
        // accepted values that the validators fall back to.
        plugin.reloadConfig();
        
        // 1. Copy config templates to default_config directory (if versions differ)
        copyConfigTemplates();
        
        // 2. Switch config language if needed and perform all upgrades/merges
        switchConfigLanguageIfNeeded();
        
        // 3. Load values (validated)
        loadValues();
    }

    /**
     * Loads all configuration values from config.yml with comprehensive validation.
     * Invalid values are replaced with their previous values, and a warning is logged.
     */
    private void loadValues() {
        // The flag is reset on every pass, so the save at the end only happens when this pass
        // corrected something.
        configCorrected = false;

        // Teleport settings - validate each with range checks
        this.teleportRequestExpireSeconds = validateLong("teleport.request_expire_seconds",
                teleportRequestExpireSeconds, 1);

        // A decimal value is cut toward zero by intValue, so 3.7 becomes 3 and 0.9 becomes 0,
        // which fails a minimum of 1.
        this.teleportCountdownSeconds = validateInt("teleport.countdown_seconds",
                teleportCountdownSeconds, 1);

        this.teleportCountdownCheckIntervalTicks = validateLong("teleport.countdown_check_interval_ticks",
                teleportCountdownCheckIntervalTicks, 1);

        // Team settings
        this.teamMaxMembers = validateInt("team.max_members",
                teamMaxMembers, 1);

        // Negative values are invalid
        this.teamMaxNameLength = validateInt("team.max_name_length",
                teamMaxNameLength, 0);

        // Team invite expire seconds
        this.teamInviteExpireSeconds = validateLong("team.invite_expire_seconds",
                teamInviteExpireSeconds, 1);

        // Confirmation expire seconds
        this.confirmationExpireSeconds = validateLong("confirmation.expire_seconds",
                confirmationExpireSeconds, 1);

        // Alliance request expire hours
        this.allianceRequestExpireHours = validateLong("alliance.request_expire_hours",
                allianceRequestExpireHours, 1);
        // Alliance termination cooldown hours
        this.allianceTerminationCooldownHours = validateLong("alliance.termination_cooldown_hours",
                allianceTerminationCooldownHours, 1);

        // System settings
        this.expiryCheckIntervalTicks = validateLong("system.expiry_check_interval_ticks",
                expiryCheckIntervalTicks, 1);

        this.saveDelayTicks = validateLong("system.save_delay_ticks",
                saveDelayTicks, 1);

        // Cost item (must be a valid Material)
        validateCostItem();

        // PlugMan ignore protection (boolean, no range check needed)
        this.plugmanIgnoreProtection = validateBoolean("plugman.ignore_protection",
                plugmanIgnoreProtection);

        // Auto upgrade settings (boolean)
        this.autoUpgradeConfig = validateBoolean("auto_upgrade.config", autoUpgradeConfig);
        this.autoUpgradeLang = validateBoolean("auto_upgrade.lang", autoUpgradeLang);

        // Default language (string, validate available languages)
        this.defaultLanguage = validateLanguage("system.default-language", defaultLanguage);
        
        // Config language (should be preserved as-is, no validation)
        this.configLanguage = plugin.getConfig().getString("system.config-language", "auto");

        // Save corrected config if any values were invalid
        if (configCorrected) {
            // This saves the whole in-memory config, including every value written back during
            // validation.
            plugin.saveConfig();
            plugin.getLogger().info("config.yml: Corrected invalid values have been saved.");
        }
    }

    /**
     * Validates a long config value against a minimum threshold.
     * If the value is invalid (not a number or below minimum), the previous value
     * is kept and the config is updated.
     *
     * @param key          the config key (may use dot notation like "section.key")
     * @param currentValue the current (previous) valid value to fall back to
     * @param minimum      the minimum allowed value (inclusive)
     * @return the validated value (or current value if validation failed)
     */
    private long validateLong(String key, long currentValue, long minimum) {
        Object raw = plugin.getConfig().get(key);
        if (raw == null) {
            // Config key not present - silently use current default
            return currentValue;
        }
        // Only YAML numbers load as Number. A quoted "30" is a String and is rejected, even though
        // it looks numeric.
        if (!(raw instanceof Number)) {
            plugin.getLogger().warning(
                    "config.yml: Invalid value for '" + key + "': " + raw
                            + ". Using previous value: " + currentValue);
            // The fallback is written back into the config, so the saved file holds a valid value.
            plugin.getConfig().set(key, currentValue);
            configCorrected = true;
            return currentValue;
        }
        // Decimals are cut toward zero, so 1.9 becomes 1 and passes a minimum of 1, while 0.5
        // becomes 0 and fails.
        long value = ((Number) raw).longValue();
        if (value < minimum) {
            plugin.getLogger().warning(
                    "config.yml: Invalid value for '" + key + "': " + value
                            + ". Using previous value: " + currentValue);
            plugin.getConfig().set(key, currentValue);
            configCorrected = true;
            return currentValue;
        }
        return value;
    }

    /**
     * Validates an int config value against a minimum threshold.
     * If the value is invalid (not a number or below minimum), the previous value
     * is kept and the config is updated.
     *
     * @param key          the config key (may use dot notation like "section.key")
     * @param currentValue the current (previous) valid value to fall back to
     * @param minimum      the minimum allowed value (inclusive)
     * @return the validated value (or current value if validation failed)
     */
    private int validateInt(String key, int currentValue, int minimum) {
        Object raw = plugin.getConfig().get(key);
        if (raw == null) {
            // Config key not present - silently use current default
            return currentValue;
        }
        if (!(raw instanceof Number)) {
            plugin.getLogger().warning(
                    "config.yml: Invalid value for '" + key + "': " + raw
                            + ". Using previous value: " + currentValue);
            plugin.getConfig().set(key, currentValue);
            configCorrected = true;
            return currentValue;
        }
        // As in validateLong, a decimal is cut toward zero before the minimum check.
        int value = ((Number) raw).intValue();
        if (value < minimum) {
            plugin.getLogger().warning(
                    "config.yml: Invalid value for '" + key + "': " + value
                            + ". Using previous value: " + currentValue);
            plugin.getConfig().set(key, currentValue);
            configCorrected = true;
            return currentValue;
        }
        return value;
    }

    /**
     * Validates the teleport.cost_item setting as a valid Bukkit Material name.
     * If the value is invalid, the previous Material is kept and the config is updated.
     */
    private void validateCostItem() {
        String itemId = plugin.getConfig().getString("teleport.cost_item");
        // A missing or empty entry keeps the current item and does not mark the config as
        // corrected.
        if (itemId == null || itemId.isEmpty()) {
            // Not configured, keep current default
            return;
        }
        // matchMaterial ignores case, so "netherite_ingot" and "NETHERITE_INGOT" resolve to the
        // same Material.
        org.bukkit.Material material = Material.matchMaterial(itemId);
        if (material == null) {
            plugin.getLogger().warning(
                    "config.yml: Invalid material for 'teleport.cost_item': " + itemId
                            + ". Using previous value: " + costItem.name().toLowerCase());
            // The fallback is written in lowercase, the same form setCostItem writes.
            plugin.getConfig().set("teleport.cost_item", costItem.name().toLowerCase());
            configCorrected = true;
            return;
        }
        this.costItem = material;
    }

    /**
     * Validates a boolean config value.
     * If the value is invalid (not a Boolean), the previous value is kept and
     * the config is updated.
     *
     * @param key          the config key (may use dot notation like "section.key")
     * @param currentValue the current (previous) valid value to fall back to
     * @return the validated value (or current value if validation failed)
     */
    private boolean validateBoolean(String key, boolean currentValue) {
        Object raw = plugin.getConfig().get(key);
        if (raw == null) {
            // Config key not present - silently use current default
            return currentValue;
        }
        // Only a YAML boolean is accepted. A quoted "true" loads as a String and is rejected.
        if (!(raw instanceof Boolean)) {
            plugin.getLogger().warning(
                    "config.yml: Invalid value for '" + key + "': " + raw
                            + ". Using previous value: " + currentValue);
            plugin.getConfig().set(key, currentValue);
            configCorrected = true;
            return currentValue;
        }
        return (Boolean) raw;
    }

    /**
     * Validates a language setting against available language files.
     * If the value is invalid, the previous value is kept and the config is updated.
     *
     * @param configKey    the config key
     * @param currentValue the current (previous) valid value to fall back to
     * @return the validated value (or current value if validation failed)
     */
    private String validateLanguage(String configKey, String currentValue) {
        // A missing key falls back to the current value, which then still has to pass the file
        // check below.
        String value = plugin.getConfig().getString(configKey, currentValue);
        File langDir = new File(plugin.getDataFolder(), "lang");
        // When there is no lang directory, or it holds no messages_*.yml files, any value is
        // accepted unchecked.
        if (!langDir.exists() || !langDir.isDirectory()) {
            return value;
        }
        File[] langFiles = langDir.listFiles((dir, name) -> name.startsWith("messages_") && name.endsWith(".yml"));
        if (langFiles == null || langFiles.length == 0) {
            return value;
        }
        // Extract language codes from filenames
        for (File langFile : langFiles) {
            String fileName = langFile.getName();
            // The code is the text between "messages_" and ".yml", e.g. messages_ja.yml gives
            // "ja". The match below is case-sensitive.
            String lang = fileName.substring("messages_".length(), fileName.length() - ".yml".length());
            if (lang.equals(value)) {
                return value;
            }
        }
        // Invalid language, use previous value
        configCorrected = true;
        // The previous language is written back into the config and saved later by loadValues,
        // because configCorrected is set.
        plugin.getConfig().set(configKey, currentValue);
        plugin.getLogger().warning(configKey + ": Invalid language '" + value + "'. Using previous value: " + currentValue);
        return currentValue;
    }

    // ==================== Configuration Getters ====================

    public long getTeleportRequestExpireSeconds() {
        return teleportRequestExpireSeconds;
    }

    public int getTeleportCountdownSeconds() {
        return teleportCountdownSeconds;
    }

    public long getTeleportCountdownCheckIntervalTicks() {
        return teleportCountdownCheckIntervalTicks;
    }

    public int getTeamMaxMembers() {
        return teamMaxMembers;
    }

    public int getTeamMaxNameLength() {
        return teamMaxNameLength;
    }

    public long getTeamInviteExpireSeconds() {
        return teamInviteExpireSeconds;
    }

    public long getConfirmationExpireSeconds() {
        return confirmationExpireSeconds;
    }

    public long getAllianceRequestExpireHours() {
        return allianceRequestExpireHours;
    }

    public long getAllianceTerminationCooldownHours() {
        return allianceTerminationCooldownHours;
    }

    public long getExpiryCheckIntervalTicks() {
        return expiryCheckIntervalTicks;
    }

    public long getSaveDelayTicks() {
        return saveDelayTicks;
    }

    public boolean isAutoUpgradeConfig() {
        return autoUpgradeConfig;
    }

    public boolean isAutoUpgradeLang() {
        return autoUpgradeLang;
    }

    public boolean isPlugmanIgnoreProtectionEnabled() {
        return plugmanIgnoreProtection;
    }

    public org.bukkit.Material getCostItem() {
        return costItem;
    }

    /**
     * Returns the cost item name in human-readable form.
     * e.g. "NETHERITE_INGOT" → "Netherite Ingot"
     */
    public String getCostItemName() {
        StringBuilder sb = new StringBuilder();
        // Each underscore-separated word keeps its first letter and lowercases the rest, e.g.
        // NETHERITE_INGOT becomes "Netherite Ingot".
        for (String word : costItem.name().split("_")) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    public void setCostItem(org.bukkit.Material material) {
        this.costItem = material;
        // The change is persisted at once as a lowercase name, without going through validation.
        plugin.getConfig().set("teleport.cost_item", material.name().toLowerCase());
        plugin.saveConfig();
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    // ==================== Default Config Directory Management ====================
    
    /**
     * Ensures the default_config directory exists.
     * Creates it if it doesn't exist.
     */
    private void ensureDefaultConfigDirectory() {
        if (!defaultConfigDir.exists()) {
            defaultConfigDir.mkdirs();
            plugin.getLogger().info("Created default_config directory.");
        }
    }
    
    /**
     * Copies config template files (ja and en) to default_config directory.
     * Compares versions and only overwrites if the jar version differs or files don't exist.
     */
    private void copyConfigTemplates() {
        copyConfigTemplate("ja");
        copyConfigTemplate("en");
    }
    
    /**
     * Copies a single config template file to default_config directory.
     * 
     * @param lang The language code (ja or en)
     */
    private void copyConfigTemplate(String lang) {
        String fileName = "config_" + lang + ".yml";
        File targetFile = new File(defaultConfigDir, fileName);
        
        try {
            // Read version from jar resource
            InputStream resourceStream = plugin.getResource(fileName);
            if (resourceStream == null) {
                plugin.getLogger().warning("Resource file " + fileName + " not found in plugin jar.");
                return;
            }
            
            YamlConfiguration resourceConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(resourceStream, StandardCharsets.UTF_8));
            // A template without a version key counts as 0. If both the deployed copy and the jar
            // copy lack it, no copy is made.
            int resourceVersion = resourceConfig.getInt("version", 0);
            resourceStream.close();
            
            // Check if file exists and compare versions
            if (targetFile.exists()) {
                int targetVersion = getConfigVersion(targetFile);
                // Only equality skips the copy. Any difference, including a lower jar version,
                // overwrites the file in default_config.
                if (targetVersion == resourceVersion) {
                    // Versions match, skip copy
                    return;
                }
                // Versions differ, overwrite
                resourceStream = plugin.getResource(fileName);
                // The first stream was consumed by parsing, so a fresh stream is opened for the
                // byte-for-byte copy.
                Files.copy(resourceStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                resourceStream.close();
            } else {
                // File doesn't exist, copy it
                resourceStream = plugin.getResource(fileName);
                Files.copy(resourceStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                resourceStream.close();
            }
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to copy config template " + fileName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Gets the version number from a config template file.
     * 
     * @param file The config file
     * @return The version number, or 0 if not found or error
     */
    private int getConfigVersion(File file) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // A missing version key, or a file that could not be read, yields 0.
            return config.getInt("version", 0);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read version from " + file.getName() + ": " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Switches config language and performs all upgrades/merges if needed.
     * Checks if resolved language has changed or if config version has changed.
     * If yes, merges and saves the appropriate config template file.
     */
    private void switchConfigLanguageIfNeeded() {
        // Get current config-language setting
        String currentConfigLang = plugin.getConfig().getString("system.config-language", "auto");
        
        // Resolve actual config language (auto → default-language)
        String resolvedLang = resolveConfigLanguage(currentConfigLang);
        
        // Get target config file (with fallback to English if not found)
        File targetConfigFile = new File(defaultConfigDir, "config_" + resolvedLang + ".yml");
        if (!targetConfigFile.exists()) {
            // Fallback to English
            String fallbackLang = "en";
            targetConfigFile = new File(defaultConfigDir, "config_" + fallbackLang + ".yml");
            if (!targetConfigFile.exists()) {
                plugin.getLogger().warning("Config template for language '" + resolvedLang + "' not found. Keeping current config.");
                return;
            }
            // Update config to use fallback language
            plugin.getConfig().set("system.config-language", fallbackLang);
            // Falling back writes "en" into system.config-language and saves, so an "auto" setting
            // that resolved to a missing template becomes an explicit "en" from then on.
            plugin.saveConfig();
            plugin.getLogger().warning("Config language '" + resolvedLang + "' not available. Falling back to '" + fallbackLang + "'.");
            resolvedLang = fallbackLang;
        }
        
        // Check if resolved language has changed compared to the previous resolution
        boolean languageChanged = false;
        // previousResolvedLanguage is null until the first pass completes. So on construction only
        // a version difference can trigger a merge, and later reloads also compare against the
        // language resolved last time.
        if (previousResolvedLanguage != null && !previousResolvedLanguage.equals(resolvedLang)) {
            languageChanged = true;
        }
        
        // Check if config version has changed
        File currentConfigFile = new File(plugin.getDataFolder(), "config.yml");
        int currentVersion = getConfigVersion(currentConfigFile);
        int templateVersion = getConfigVersion(targetConfigFile);
        // Any difference counts, newer or older, unless auto_upgrade.config is false. After a merge
        // the written version equals the template's, so the next pass finds them equal.
        boolean versionDifferent = currentVersion != templateVersion
                && plugin.getConfig().getBoolean("auto_upgrade.config", true);
        
        // If language changed OR version different, perform merge
        if (languageChanged || versionDifferent) {
            // The merge also reloads the config, so the version and language read above may no
            // longer match the in-memory config afterwards.
            mergeAndSaveConfig(resolvedLang);
            
            if (languageChanged && versionDifferent) {
                plugin.getLogger().info("Config language switched to '" + resolvedLang + "' and updated to version " + templateVersion + ".");
            } else if (languageChanged) {
                plugin.getLogger().info("Config language switched to: " + resolvedLang);
            } else {
                plugin.getLogger().info("Config updated from version " + currentVersion + " to " + templateVersion + ".");
            }
        }
        
        // Update tracking for next reload
        previousResolvedLanguage = resolvedLang;
    }
    
    /**
     * Resolves the actual config language based on config-language setting.
     * 
     * @param configLang The config-language setting value
     * @return The resolved language code
     */
    private String resolveConfigLanguage(String configLang) {
        // "auto" is matched case-insensitively. A missing setting is treated the same as "auto",
        // and a missing default-language resolves to "en".
        if (configLang == null || configLang.equalsIgnoreCase("auto")) {
            // Use default-language setting
            return plugin.getConfig().getString("system.default-language", "en");
        } else {
            // Use explicit language code
            return configLang;
        }
    }
    
    /**
     * Merges and saves the config template with the specified language,
     * preserving user's current values.
     * 
     * @param lang The language code to use for template
     */
    private void mergeAndSaveConfig(String lang) {
        try {
            // Read template file
            File templateFile = new File(defaultConfigDir, "config_" + lang + ".yml");
            if (!templateFile.exists()) {
                plugin.getLogger().warning("Template config file not found: " + templateFile.getPath());
                return;
            }
            
            // Current in-memory config holding the user's values
            YamlConfiguration currentConfig = (YamlConfiguration) plugin.getConfig();
            
            // Read template line by line, preserving comments, and inject user values
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(templateFile), "UTF-8"));
            
            StringBuilder output = new StringBuilder();
            String line;
            // The two stacks are kept in step, with one entry each per open section. They track
            // the section path of the current line.
            java.util.Stack<String> sectionStack = new java.util.Stack<>();
            java.util.Stack<Integer> indentStack = new java.util.Stack<>();
            
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                
                // Keep empty lines and full-line comments as-is
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    output.append(line).append("\n");
                    continue;
                }
                
                // Calculate indent level
                int indent = 0;
                for (int i = 0; i < line.length() && line.charAt(i) == ' '; i++) indent++;
                // Indentation is counted in leading spaces only and two spaces make one level, so
                // 4 spaces gives level 2 and 3 spaces also gives level 1. Tabs are not counted.
                int indentLevel = indent / 2;
                
                // Pop sections that are deeper than or equal to current indent
                while (!indentStack.isEmpty() && indentStack.peek() >= indentLevel) {
                    // Every section opened at the same or a deeper level than this line is closed
                    // first, so a sibling key or section replaces the previous one on the path
                    // instead of nesting under it.
                    indentStack.pop();
                    if (!sectionStack.isEmpty()) sectionStack.pop();
                }
                
                // Check if this is a key-value line
                int colonIdx = trimmed.indexOf(':');
                if (colonIdx > 0) {
                    String key = trimmed.substring(0, colonIdx).trim();
                    String valuePart = trimmed.substring(colonIdx + 1).trim();
                    
                    // If this is a section header (nothing but an optional comment after the colon)
                    if (valuePart.isEmpty() || valuePart.startsWith("#")) {
                        // A key followed by nothing, or only by a comment, opens a section. Its
                        // name and level stay on the stacks until a line at the same or a
                        // shallower level arrives.
                        sectionStack.push(key);
                        indentStack.push(indentLevel);
                        output.append(line).append("\n");
                        continue;
                    }
                    
                    // This is a key-value pair - try to replace value with current config
                    StringBuilder fullKeyBuilder = new StringBuilder();
                    // The dotted path is joined from the open sections, e.g. "key" inside
                    // "teleport" becomes "teleport.key", which is the form currentConfig.contains
                    // expects.
                    for (String s : sectionStack) fullKeyBuilder.append(s).append(".");
                    fullKeyBuilder.append(key);
                    String fullKey = fullKeyBuilder.toString();
                    
                    // Extract inline comment if present
                    String inlineComment = "";
                    // Everything from the first '#' on is kept as the inline comment and appended
                    // after the substituted value.
                    int hashIdx = valuePart.indexOf('#');
                    if (hashIdx >= 0) {
                        inlineComment = " " + valuePart.substring(hashIdx);
                    }
                    
                    // Always use template value for version keys, regardless of current config value,
                    // so the version matches the template's version
                    boolean isVersionKey = fullKey.equals("version") || fullKey.equals("config-version");
                    
                    // Version keys always keep the template's line, so the version in the written
                    // config.yml equals the template's. Without this the version check on the next
                    // reload would differ again and trigger another merge.
                    if (!isVersionKey && currentConfig.contains(fullKey)) {
                        Object currentValue = currentConfig.get(fullKey);
                        // Reconstruct line with current value
                        String newIndent = line.substring(0, indent);
                        // The user's value replaces the template value but keeps the template's
                        // indentation, key and comment, so the template's layout and comments
                        // survive.
                        String yamlValue = formatYamlValue(currentValue);
                        output.append(newIndent).append(key).append(": ").append(yamlValue)
                              .append(inlineComment).append("\n");
                    } else {
                        // Key not in current config, use template default
                        output.append(line).append("\n");
                    }
                } else {
                    // Not a key-value line, keep as-is
                    output.append(line).append("\n");
                }
            }
            
            reader.close();
            
            // Write merged config to config.yml
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            // config.yml is overwritten as a whole with the merged text. The following
            // reloadConfig makes getConfig() return the merged file, which loadValues then reads.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(configFile), "UTF-8"));
            writer.write(output.toString());
            writer.close();
            
            // Reload config
            plugin.reloadConfig();
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to merge and save config: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Formats a value for YAML output.
     * 
     * @param value The value to format
     * @return The formatted value as a string
     */
    private String formatYamlValue(Object value) {
        if (value instanceof String) {
            String strValue = (String) value;
            // Quote strings that contain special characters
            if (strValue.contains(":") || strValue.contains("#") || strValue.contains("'") 
                || strValue.contains("\"") || strValue.startsWith(" ") || strValue.endsWith(" ")) {
                // Strings containing ':', '#', quotes or edge spaces are double-quoted with inner
                // '"' escaped, e.g. a: b is written as "a: b". Other strings are written bare.
                return "\"" + strValue.replace("\"", "\\\"") + "\"";
            }
            return strValue;
        } else if (value instanceof Boolean || value instanceof Number) {
            return value.toString();
        } else if (value == null) {
            return "null";
        } else {
            // Any other value, including lists and sections, is written via String.valueOf.
            return String.valueOf(value);
        }
    }
    
    /**
     * Processes a value line from template, replacing with current config value if exists.
     * 
     * @param line The current line from template
     * @param currentSection The current section path
     * @param currentConfig The current config values
     * @return The processed line with current value or template value
     */
    private String processConfigLine(String line, String currentSection, YamlConfiguration currentConfig) {
        String trimmed = line.trim();
        
        // Skip empty lines and comments
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return line;
        }
        
        // Look for key-value pairs
        int colonIndex = trimmed.indexOf(':');
        if (colonIndex <= 0) {
            return line;
        }
        
        // Check if it's a section header (ends with :)
        if (trimmed.endsWith(":")) {
            // It's a section, return as is
            return line;
        }
        
        // Extract key
        String key = trimmed.substring(0, colonIndex).trim();
        
        // Extract current value part (everything after colon)
        String valuePart = trimmed.substring(colonIndex + 1).trim();
        
        // Split by comment to preserve comments
        String comment = "";
        int commentIndex = valuePart.indexOf('#');
        if (commentIndex >= 0) {
            comment = " " + valuePart.substring(commentIndex);
        }
        
        // Build full key path
        String fullKey = currentSection.isEmpty() ? key : currentSection + "." + key;
        
        // Check if this key exists in current config
        if (currentConfig.contains(fullKey)) {
            Object currentValue = currentConfig.get(fullKey);
            // Replace with current value
            String indent = line.substring(0, line.indexOf(line.trim()));
            
            // Format value appropriately
            String formattedValue;
            if (currentValue instanceof String) {
                // Strings might need quotes
                String strValue = (String) currentValue;
                if (strValue.contains(":") || strValue.contains("#") || strValue.contains("'") || strValue.contains("\"")) {
                    formattedValue = "\"" + strValue.replace("\"", "\\\"") + "\"";
                } else {
                    formattedValue = strValue;
                }
            } else if (currentValue instanceof Boolean) {
                formattedValue = currentValue.toString();
            } else if (currentValue instanceof Number) {
                formattedValue = currentValue.toString();
            } else {
                // Fallback to string representation
                formattedValue = String.valueOf(currentValue);
            }
            
            return indent + key + ": " + formattedValue + comment;
        } else {
            // Key not in current config, keep template default
            return line;
        }
    }

    /**
     * Compares the deployed config.yml version with the plugin's resource config_en.yml version.
     * If the resource version is newer, backs up the old config.yml and saves the new resource version,
     * carrying over existing values.
     */
    private void migrateIfNeeded() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return; // No existing config to migrate
        }
        
        // Get version from plugin's resource config
        int resourceVersion = getResourceVersion();
        
        // Load existing config
        FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(configFile);
        int deployedVersion = oldConfig.getInt("version", 0);
        
        // Migration runs only when the bundled version is strictly higher. When
        // auto_upgrade.config is absent it counts as enabled, so only an explicit false skips it.
        if (resourceVersion <= deployedVersion) {
            return; // No migration needed
        }
        
        // Check if auto_upgrade is disabled
        if (!oldConfig.getBoolean("auto_upgrade.config", true)) {
            // Migration is needed but auto_upgrade is disabled, so do not migrate.
            return;
        }
        
        plugin.getLogger().info("config.yml migrated from version " + deployedVersion + " to " + resourceVersion + ".");
        
        // Backup existing config.yml to config_backup_<yyyymmdd_hhmmss>.yml
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        File backupFile = new File(plugin.getDataFolder(), "config_backup_" + timestamp + ".yml");
        // The old file is moved to config_backup_<yyyyMMdd_HHmmss>.yml. config.yml is then
        // missing, so the following copy recreates it from config_en.yml.
        configFile.renameTo(backupFile);
        
        // Save new config.yml from plugin's resource config_en.yml
        saveDefaultConfigFromEn();
        plugin.reloadConfig();
        
        // Copy non-nested leaf values from old config into the new config.
        // We iterate over ALL deep keys (not just top-level sections) and only
        // copy values that are not YAML section headers.
        FileConfiguration newConfig = plugin.getConfig();
        for (String key : oldConfig.getKeys(true)) {
            // Section entries are skipped because setting them would copy whole subtrees. Only
            // leaf values are carried over one by one.
            if (oldConfig.isConfigurationSection(key)) continue;
            // The version key is not carried over, so the new file keeps the bundled version and
            // the check does not repeat on the next start.
            if (key.equals("version")) continue; // skip version key
            // Only copy values that exist in the new config (old keys without
            // matching new keys are dropped rather than added).
            if (!newConfig.contains(key)) continue;
            // Only keys that also exist in the new template receive old values. Old keys without a
            // match are dropped.
            newConfig.set(key, oldConfig.get(key));
        }
        
        // Save migrated config
        plugin.saveConfig();
    }
    
    /**
     * Gets the version number from the bundled config_en.yml resource in the plugin JAR.
     * 
     * @return The version number, or 0 if not found
     */
    private int getResourceVersion() {
        try (InputStream is = plugin.getClass().getClassLoader().getResourceAsStream("config_en.yml")) {
            // A missing resource yields version 0, which never exceeds a deployed version, so no
            // migration happens.
            if (is == null) return 0;
            FileConfiguration resourceConfig = new YamlConfiguration();
            // The reader uses the platform default charset, unlike the UTF-8 readers used
            // elsewhere.
            resourceConfig.load(new java.io.BufferedReader(new java.io.InputStreamReader(is)));
            return resourceConfig.getInt("version", 0);
        } catch (Exception e) {
            plugin.getLogger().warning("リソース config_en.yml のversion読み取りに失敗: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Saves the plugin's resource config_en.yml as the new config.yml.
     * Uses NIO file copy.
     */
    private void saveDefaultConfigFromEn() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // An existing config.yml is never replaced, and the copy below fails if the target exists,
        // so this check keeps it from throwing.
        if (configFile.exists()) {
            return; // Already exists
        }
        
        try (InputStream is = plugin.getResource("config_en.yml")) {
            if (is == null) {
                plugin.getLogger().severe("Resource config_en.yml not found in plugin jar!");
                return;
            }
            
            // Ensure plugin data folder exists
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            // Copy resource to config.yml
            java.nio.file.Files.copy(is, configFile.toPath());
            
            plugin.getLogger().info("Created config.yml from config_en.yml template.");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to save default config from config_en.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ensures the config.yml file exists by saving the default config if necessary.
     */
    public void ensureConfigExists() {
        // This does nothing when config.yml already exists.
        saveDefaultConfigFromEn();
    }
}
