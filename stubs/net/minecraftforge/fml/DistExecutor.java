// Stand-in for Forge 47's DistExecutor: the host example is one process holding client and server, so client code runs.
package net.minecraftforge.fml;

import java.io.Serializable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    /** The side of this process. */
    public static final Dist SIDE = Dist.CLIENT;

    public interface SafeRunnable extends Runnable, Serializable {}

    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
        // Always compares with CLIENT; Forge compares with FMLEnvironment.dist, the launched side.
        if (dist == SIDE) toRun.get().run();
    }
}
