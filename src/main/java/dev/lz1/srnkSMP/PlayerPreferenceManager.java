/*
 * Keeps each player's chosen language code in memory, keyed by UUID, and mirrors it to
 * player_preferences.json in the plugin data folder using Gson. The constructor loads the file
 * once, and setLanguage and removeLanguage rewrite the whole file after each change. A read-write
 * lock guards the map: lookups and saves share the read lock, while loads and changes take the
 * write lock. A null from getLanguage means nothing is stored, and the message lookup then uses
 * the player's client locale instead.
 */
package dev.lz1.srnkSMP;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages player-specific preferences including language settings.
 */
public class PlayerPreferenceManager {

    private final SrnkSMP plugin;
    private final File preferencesFile;
    private final Gson gson;
    /**
     * A plain HashMap, so every access must go through the lock.
     */
    private final Map<UUID, String> playerLanguages;
    private final ReentrantReadWriteLock lock;

    public PlayerPreferenceManager(SrnkSMP plugin) {
        this.plugin = plugin;
        this.preferencesFile = new File(plugin.getDataFolder(), "player_preferences.json");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.playerLanguages = new HashMap<>();
        this.lock = new ReentrantReadWriteLock();
        loadPreferences();
    }

    public void loadPreferences() {
        lock.writeLock().lock();
        try {
            // Clearing first means a reload drops any entries that were removed from the file by
            // hand.
            playerLanguages.clear();

            if (!preferencesFile.exists()) {
                plugin.getLogger().info("No player preferences file found. Creating new one.");
                // Writes an empty JSON object so the file exists. savePreferences may take the
                // read lock here because a thread holding a ReentrantReadWriteLock write lock can
                // also acquire its read lock.
                savePreferences();
                return;
            }

            try (FileReader reader = new FileReader(preferencesFile)) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                // Keys are read as strings because JSON object keys are strings; an empty file
                // gives null, which the check below handles.
                Map<String, String> data = gson.fromJson(reader, type);

                if (data != null) {
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        try {
                            UUID uuid = UUID.fromString(entry.getKey());
                            playerLanguages.put(uuid, entry.getValue());
                        } catch (IllegalArgumentException e) {
                            // A malformed key is logged and skipped, so one bad entry does not
                            // stop the rest from loading.
                            plugin.getLogger().warning("Invalid UUID in player_preferences.json: " + entry.getKey());
                        }
                    }
                }

                plugin.getLogger().info("Loaded " + playerLanguages.size() + " player preferences.");
            } catch (IOException | JsonParseException e) {
                // After a read or parse failure the map stays empty, so every player falls back to
                // their locale.
                plugin.getLogger().severe("Failed to load player_preferences.json: " + e.getMessage());
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void savePreferences() {
        lock.readLock().lock();
        try {
            // UUID keys are turned back into strings so the output matches the format
            // loadPreferences reads.
            Map<String, String> data = new HashMap<>();
            for (Map.Entry<UUID, String> entry : playerLanguages.entrySet()) {
                data.put(entry.getKey().toString(), entry.getValue());
            }

            try (FileWriter writer = new FileWriter(preferencesFile)) {
                gson.toJson(data, writer);
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save player_preferences.json: " + e.getMessage());
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getLanguage(UUID uuid) {
        lock.readLock().lock();
        try {
            return playerLanguages.get(uuid);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setLanguage(UUID uuid, String language) {
        lock.writeLock().lock();
        try {
            playerLanguages.put(uuid, language);
            // Saving while still holding the write lock keeps the file in step with the change
            // before any other thread can modify the map.
            savePreferences();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeLanguage(UUID uuid) {
        lock.writeLock().lock();
        try {
            playerLanguages.remove(uuid);
            savePreferences();
        } finally {
            lock.writeLock().unlock();
        }
    }
}
