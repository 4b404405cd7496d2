// Stand-in for Forge 47's BuildCreativeModeTabContentsEvent: collects the items of one creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    /**
     * Repeated stacks are kept here, whereas Forge stores entries in an ordered map keyed by item
     * and tag.
     */
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }

    /** accept(ItemStack) */
    public void m_246342_(ItemStack stack) { entries.add(stack); }

    public List<ItemStack> entries() { return entries; }
}
