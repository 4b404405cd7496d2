// Replacement for the tc4revival mod's TCItems: the two research-note items, registered as thaumcraft items.
package tc4revival.content;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Registers two plain thaumcraft items at class load and exposes them through suppliers.
 */
public final class TCItems {
    private TCItems() {}

    private static final Item NOTES = register("research_notes");
    private static final Item UNKNOWN_NOTES = register("unknown_research_notes");

    public static final Supplier<Item> RESEARCH_NOTES = () -> NOTES;
    public static final Supplier<Item> UNKNOWN_RESEARCH_NOTES = () -> UNKNOWN_NOTES;

    private static Item register(String path) {
        return BuiltInRegistries.ITEMS.register(ResourceLocation.fromNamespaceAndPath("thaumcraft", path), new Item());
    }
}
