// Stand-in for Minecraft 1.20.1's Items: the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    /** BOOK */
    public static final Item f_42517_ =
            BuiltInRegistries.ITEMS.register(ResourceLocation.fromNamespaceAndPath("minecraft", "book"), new Item());
}
