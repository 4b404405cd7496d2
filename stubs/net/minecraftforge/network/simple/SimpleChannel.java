// Stand-in for Forge 47's SimpleChannel: packets encoded into a buffer, decoded and handled on the other side of this one process.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();

    private record Message<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        Message<MSG> m = new Message<>(index, encoder, decoder, handler);
        if (byIndex.putIfAbsent(index, m) != null) throw new IllegalArgumentException("Duplicate packet index " + index + " on " + name);
        byType.put(type, m);
    }

    /** To the client of the target player; dropped when that player has no client here or has disconnected. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Minecraft client = Minecraft.m_91087_();
        ServerPlayer to = target.player();
        if (to == null || to.m_9232_() || client == null || client.f_91074_ == null
                || !client.f_91074_.m_20148_().equals(to.m_20148_())) return;
        deliver(message, new NetworkEvent.Context(null, client));
    }

    /** To the server, as the server-side player of this client. */
    public <MSG> void sendToServer(MSG message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Minecraft client = Minecraft.m_91087_();
        if (server == null || client == null || client.f_91074_ == null) return;
        ServerPlayer sender = server.m_6846_().m_11259_(client.f_91074_.m_20148_());
        if (sender != null) deliver(message, new NetworkEvent.Context(sender, server));
    }

    /**
     * Encodes, decodes and handles in one call on the caller's thread, so send and sendToServer
     * return only after the handler has run; Forge writes the bytes to the connection and calls
     * the handler later on a network thread.
     */
    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkEvent.Context context) {
        Message<MSG> m = (Message<MSG>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Unregistered packet " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(m.index());
        m.encoder().accept(message, buf);
        Message<MSG> received = (Message<MSG>) byIndex.get(buf.m_130242_());
        MSG decoded = received.decoder().apply(buf);
        received.handler().accept(decoded, () -> context);
    }

}
