// Stand-in for Minecraft 1.20.1's Registry: a lookup of values by id.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** get(ResourceLocation), null for an unknown id */
    T m_7745_(ResourceLocation id);
}
