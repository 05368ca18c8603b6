// Stand-in for the Paper API's PlayerInventory: 36 storage slots, the main hand the first of them,
// and the offhand outside the storage contents.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    private static final int MAIN_HAND_SLOT = 0;

    private ItemStack offHand;

    public PlayerInventory() {
        super(36);
    }

    public ItemStack getItemInMainHand() {
        return orAir(slots[MAIN_HAND_SLOT]);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND_SLOT, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    // An empty hand reads as an AIR stack, never null.
    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
