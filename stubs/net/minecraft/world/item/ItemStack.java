// Stand-in for Minecraft 1.20.1's ItemStack: an item with a count, an NBT tag and an optional custom name.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;
    /**
     * The custom name lives in this field, not in the tag's display entry as in Minecraft, so
     * setTag neither sets nor clears it.
     */
    private Component hoverName;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() { return item == null || count <= 0; }

    /** hasTag */
    public boolean m_41782_() { return tag != null; }

    /** getTag */
    public CompoundTag m_41783_() { return tag; }

    public void setTag(CompoundTag tag) { this.tag = tag; }

    /** is(Item) */
    public boolean m_150930_(Item other) { return !m_41619_() && item == other; }

    /** getItem */
    public Item m_41720_() { return item; }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        copy.hoverName = hoverName;
        return copy;
    }

    /** split: a stack of up to n items taken off this one */
    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41619_() ? 0 : count);
        if (taken <= 0) return f_41583_;
        ItemStack part = m_41777_();
        part.count = taken;
        count -= taken;
        return part;
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        this.hoverName = name;
        return this;
    }

    /** getHoverName */
    public Component m_41786_() {
        return hoverName != null ? hoverName : Component.m_237115_(item == null ? "block.minecraft.air" : item.getDescriptionId());
    }
}
