// Stand-in for Forge 47's ForgeRegistries: ITEMS, a view of the item registry and its tags.
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.tags.ITag;
import net.minecraftforge.registries.tags.ITagManager;

public final class ForgeRegistries {
    private ForgeRegistries() {}

    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>() {
        @Override
        public Item getValue(ResourceLocation id) { return BuiltInRegistries.ITEMS.m_7745_(id); }

        @Override
        public ITagManager<Item> tags() {
            return key -> {
                List<Item> members = BuiltInRegistries.ITEMS.tag(key.location());
                if (members == null) return null;
                return new ITag<>() {
                    @Override
                    public int size() { return members.size(); }

                    @Override
                    public Iterator<Item> iterator() { return members.iterator(); }
                };
            };
        }
    };
}
