// Stand-in for the Paper API's Inventory: slots that hold a stack or null when empty.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    protected final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public ItemStack[] getStorageContents() {
        return slots.clone();
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    // Returns what did not fit, keyed by the index of the argument it came from.
    public Map<Integer, ItemStack> addItem(ItemStack... items) {
        Map<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            // Similar stacks are topped up before any empty slot is taken.
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                    if (pass == 0 ? item.isSimilar(slots[slot]) : slots[slot] == null) {
                        remaining = fill(slot, item, remaining);
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    // Puts as much as the slot takes without passing the max stack size.
    private int fill(int slot, ItemStack item, int remaining) {
        if (slots[slot] == null) {
            slots[slot] = item.clone();
            slots[slot].setAmount(0);
        }
        int put = Math.max(0, Math.min(remaining, item.getMaxStackSize() - slots[slot].getAmount()));
        slots[slot].setAmount(slots[slot].getAmount() + put);
        return remaining - put;
    }
}
