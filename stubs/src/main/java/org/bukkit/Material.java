// Stand-in for the Bukkit server API's Material, for the srnkSMP stand-in server: a few dozen common items and blocks.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Material {
    AIR,
    STONE,
    COBBLESTONE,
    DIRT,
    GRASS_BLOCK,
    SAND,
    GRAVEL,
    OAK_LOG,
    OAK_PLANKS,
    GLASS,
    OBSIDIAN,
    TORCH,
    CRAFTING_TABLE,
    FURNACE,
    CHEST,
    STICK,
    COAL,
    CHARCOAL,
    IRON_INGOT,
    GOLD_INGOT,
    COPPER_INGOT,
    NETHERITE_SCRAP,
    NETHERITE_INGOT,
    DIAMOND,
    EMERALD,
    LAPIS_LAZULI,
    REDSTONE,
    QUARTZ,
    ENDER_PEARL,
    ENDER_EYE,
    BLAZE_ROD,
    GHAST_TEAR,
    NETHER_STAR,
    SLIME_BALL,
    STRING,
    FEATHER,
    GUNPOWDER,
    LEATHER,
    BONE,
    ARROW,
    BREAD,
    APPLE,
    GOLDEN_APPLE,
    CARROT,
    POTATO,
    WHEAT,
    COOKED_BEEF,
    COOKED_PORKCHOP,
    EXPERIENCE_BOTTLE,
    TOTEM_OF_UNDYING,
    BOW,
    SHIELD,
    ELYTRA,
    IRON_SWORD,
    IRON_PICKAXE,
    DIAMOND_SWORD,
    DIAMOND_PICKAXE;

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    /**
     * Finds a material by name, ignoring case and an optional "minecraft:" prefix; spaces count as
     * underscores. Null when no material has that name.
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        return BY_NAME.get(key.replaceAll("\\s+", "_"));
    }
}
