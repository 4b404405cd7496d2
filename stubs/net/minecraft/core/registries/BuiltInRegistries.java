// Stand-in for Minecraft 1.20.1's BuiltInRegistries: the item registry and the creative-tab registry.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * An unknown id gives null here, unlike the game's item registry, which is defaulted and gives
     * air.
     */
    public static final MappedRegistry<Item> ITEMS = new MappedRegistry<>();
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TABS = new MappedRegistry<>();

    /** ITEM */
    public static final Registry<Item> f_257033_ = ITEMS;

    /** The registry that a registry id such as minecraft:item names. */
    public static MappedRegistry<?> byName(net.minecraft.resources.ResourceLocation registry) {
        return switch (registry.toString()) {
            case "minecraft:item" -> ITEMS;
            case "minecraft:creative_mode_tab" -> CREATIVE_MODE_TABS;
            default -> throw new IllegalArgumentException("No registry " + registry);
        };
    }
}
