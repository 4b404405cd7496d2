// Stand-in for Forge 47's DeferredRegister: entries registered into a built-in registry when RegisterEvent runs.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final ResourceLocation registry;
    private final String modId;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceLocation registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceLocation registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        RegistryObject<I> obj = new RegistryObject<>(ResourceLocation.fromNamespaceAndPath(modId, name));
        // A repeated name adds a second entry; Forge throws for duplicates.
        entries.put((RegistryObject<T>) obj, sup);
        return obj;
    }

    @SuppressWarnings("unchecked")
    public void register(IEventBus modBus) {
        // Acts on every RegisterEvent; Forge's checks the event's registry key first.
        modBus.addListener((RegisterEvent event) -> {
            MappedRegistry<T> target = (MappedRegistry<T>) BuiltInRegistries.byName(registry);
            entries.forEach((obj, sup) -> obj.bind(target.register(obj.getId(), sup.get())));
        });
    }
}
