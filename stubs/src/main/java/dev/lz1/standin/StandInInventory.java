// Part of the srnkSMP stand-in server (stand-in for the Bukkit server's PlayerInventory): 36 slots of item stacks.
package dev.lz1.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 slots; a stack holds up to 64 items, and a stack set to 0 or fewer counts as empty. */
final class StandInInventory implements PlayerInventory {
    static final int SIZE = 36;
    static final int MAX_STACK = 64;

    private final ItemStack[] slots = new ItemStack[SIZE];

    @Override
    public boolean contains(Material material, int amount) {
        int total = 0;
        for (ItemStack stack : getContents()) {
            if (stack != null && stack.getType() == material) {
                total += stack.getAmount();
            }
        }
        return total >= amount;
    }

    @Override
    public ItemStack[] getContents() {
        for (int i = 0; i < SIZE; i++) {
            if (slots[i] != null && slots[i].getAmount() <= 0) {
                slots[i] = null;
            }
        }
        return slots.clone();
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null ? null : new ItemStack(item.getType(), item.getAmount());
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = add(items[i].getType(), items[i].getAmount());
            if (left > 0) {
                leftover.put(i, new ItemStack(items[i].getType(), left));
            }
        }
        return leftover;
    }

    /** The non-empty stacks in slot order, e.g. "DIAMOND x3". */
    List<String> describe() {
        List<String> stacks = new ArrayList<>();
        for (ItemStack stack : getContents()) {
            if (stack != null) {
                stacks.add(stack.getType() + " x" + stack.getAmount());
            }
        }
        return stacks;
    }

    /** Fills partial stacks of the material, then empty slots; returns how many did not fit. */
    private int add(Material material, int amount) {
        ItemStack[] contents = getContents();
        for (ItemStack stack : contents) {
            if (amount > 0 && stack != null && stack.getType() == material && stack.getAmount() < MAX_STACK) {
                int moved = Math.min(amount, MAX_STACK - stack.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                amount -= moved;
            }
        }
        for (int i = 0; i < SIZE && amount > 0; i++) {
            if (contents[i] == null) {
                int moved = Math.min(amount, MAX_STACK);
                slots[i] = new ItemStack(material, moved);
                amount -= moved;
            }
        }
        return amount;
    }
}
