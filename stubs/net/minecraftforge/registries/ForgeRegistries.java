// Stand-in for Forge 47's ForgeRegistries: ITEMS, a view of the item registry.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.tags.ITagManager;

public final class ForgeRegistries {
    private ForgeRegistries() {}

    /**
     * Tag lookups return null; Forge's getTag returns a possibly empty tag.
     */
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>() {
        @Override
        public Item getValue(ResourceLocation id) { return BuiltInRegistries.ITEMS.m_7745_(id); }

        /** No data packs are loaded here, so no tag has members. */
        @Override
        public ITagManager<Item> tags() { return key -> null; }
    };
}
