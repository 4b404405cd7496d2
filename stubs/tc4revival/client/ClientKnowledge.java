// Replacement for the tc4revival mod's ClientKnowledge: the local player's knowledge; client and server share one
// process here, so it is read from the server's store.
package tc4revival.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import tc4revival.research.KnowledgeSavedData;
import tc4revival.research.PlayerKnowledge;

public final class ClientKnowledge {
    private ClientKnowledge() {}

    public static Optional<PlayerKnowledge> snapshot() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft mc = Minecraft.m_91087_();
        if (server == null || mc == null || mc.f_91074_ == null) return Optional.empty();
        return KnowledgeSavedData.get(server).snapshot(mc.f_91074_.m_20148_());
    }
}
