// Stand-in for the Paper API's ItemStack: a type and an amount, with no item meta.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack implements Cloneable {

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

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    // With no meta, stacks of the same type are similar whatever their amounts.
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }
}
