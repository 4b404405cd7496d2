// Stand-in for Forge 47's ServerLifecycleHooks: the running server, set by the host when it starts and stops one.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return current; }

    /**
     * Forge has no public setter; it sets the server itself at startup.
     */
    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
