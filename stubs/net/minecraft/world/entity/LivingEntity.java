// Stand-in for Minecraft 1.20.1's LivingEntity: the items in the two hands.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;

    protected LivingEntity(UUID uuid, Level level) { super(uuid, level); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return mainHand; }

    /** getOffhandItem */
    public ItemStack m_21206_() { return offHand; }

    public void setItemInHands(ItemStack main, ItemStack off) {
        mainHand = main == null ? ItemStack.f_41583_ : main;
        offHand = off == null ? ItemStack.f_41583_ : off;
    }
}
