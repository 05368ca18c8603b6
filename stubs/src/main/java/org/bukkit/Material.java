// Stand-in for the Paper API's Material: a handful of item types and how far each stacks.
package org.bukkit;

public enum Material {
    AIR(0), STONE(64), COBBLESTONE(64), COAL(64), COAL_BLOCK(64), IRON_INGOT(64), IRON_BLOCK(64),
    GOLD_INGOT(64), GOLD_BLOCK(64), DIAMOND(64), DIAMOND_BLOCK(64), ENDER_PEARL(16), DIAMOND_PICKAXE(1);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
