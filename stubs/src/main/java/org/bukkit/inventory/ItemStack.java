// Stand-in for the Bukkit server API's ItemStack, for the srnkSMP stand-in server: only the members srnkSMP calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** A number of items of one material. */
public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
