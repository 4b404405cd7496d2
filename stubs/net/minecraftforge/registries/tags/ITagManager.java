// Stand-in for Forge 47's ITagManager: tags by key.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> {
    ITag<V> getTag(TagKey<V> key);
}
