// Stand-in for Forge 47's IForgeRegistry: a registry view with tags.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> {
    V getValue(ResourceLocation id);

    ITagManager<V> tags();
}
