// Stand-in for Minecraft 1.20.1's Registries: registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class Registries {
    private Registries() {}

    private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

    /** ITEM */
    public static final ResourceKey<Registry<Item>> f_256913_ =
            ResourceKey.create(ROOT, ResourceLocation.fromNamespaceAndPath("minecraft", "item"));
}
