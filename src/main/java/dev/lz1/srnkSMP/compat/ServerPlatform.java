package dev.lz1.srnkSMP.compat;

/**
 * Utility class to detect the server platform (Folia vs Bukkit/Spigot/Paper)
 * and provide compatibility helpers.
 * 
 */
public enum ServerPlatform {
    
    FOLIA,
    PAPER,
    SPIGOT;
    
    /**
     * Filled lazily and never reset. It is not synchronized, so concurrent first calls may each
     * run detection, but they reach the same result.
     */
    private static ServerPlatform detectedPlatform;
    
    /**
     * Get the current server platform.
     * Detection is done once and cached.
     * 
     * @return The detected ServerPlatform
     */
    public static ServerPlatform getPlatform() {
        if (detectedPlatform == null) {
            detectedPlatform = detectPlatform();
        }
        return detectedPlatform;
    }
    
    /**
     * Check if the server is running Folia.
     * 
     * @return true if Folia, false otherwise
     */
    public static boolean isFolia() {
        return getPlatform() == FOLIA;
    }
    
    /**
     * Check if the server is running Paper (including Folia).
     * 
     * @return true if Paper or Folia, false otherwise
     */
    public static boolean isPaper() {
        ServerPlatform platform = getPlatform();
        // FOLIA counts as Paper, so code gated on isPaper also runs on Folia.
        return platform == PAPER || platform == FOLIA;
    }
    
    /**
     * Detect the server platform by checking for Folia/Paper classes.
     * 
     * @return The detected ServerPlatform
     */
    private static ServerPlatform detectPlatform() {
        // Check for Folia first (most specific)
        try {
            // Folia is checked first so that a server with both marker classes is reported as
            // FOLIA.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return FOLIA;
        } catch (ClassNotFoundException ignored) {
            // Not Folia
        }
        
        // Check for Paper
        try {
            Class.forName("com.destroystokyo.paper.PaperConfig");
            return PAPER;
        } catch (ClassNotFoundException ignored) {
            // Not Paper (probably Spigot/Bukkit)
        }
        
        // Any server with neither class lands here, plain Bukkit included.
        return SPIGOT;
    }
}
