// Stand-in for the Bukkit server API's PlayerInventory, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

public interface PlayerInventory {
    /** True if the stacks of this material add up to at least amount. */
    boolean contains(Material material, int amount);

    /** The slots; the stacks are the inventory's own, so changing one changes the inventory. */
    ItemStack[] getContents();

    /** Puts a copy of the stack in the slot, or empties it for null. */
    void setItem(int index, ItemStack item);

    /** Adds copies of the stacks, filling partial stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
