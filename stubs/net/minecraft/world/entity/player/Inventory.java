// Stand-in for Minecraft 1.20.1's Inventory: the stacks a player carries besides the two hands.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>();

    /** placeItemBackInInventory */
    public void m_150079_(ItemStack stack) {
        // Appends without merging stacks or dropping leftovers, unlike Minecraft.
        if (!stack.m_41619_()) items.add(stack);
    }
}
