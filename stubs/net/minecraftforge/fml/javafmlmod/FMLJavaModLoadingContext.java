// Stand-in for Forge 47's FMLJavaModLoadingContext: hands the mod's constructor its mod event bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    /**
     * Each instance makes its own bus; Forge's mod bus belongs to the mod's container.
     */
    private final IEventBus modBus = new EventBus();

    public IEventBus getModEventBus() { return modBus; }
}
