/*
 * Carries a client's request to flip the sending player's continuous-research flag. Its only
 * payload is a protocol version: encode writes it, decode reads it back, and handle checks it
 * before ContinuousMode.toggle runs on the server thread.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.service.ContinuousMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S：开关"持续研究"模式。
 *
 * <p>服务端在 {@link com.github.dalvitor.service.ContinuousMode#toggle} 翻转当前玩家标志位。
 *
 * <p><b>版本化</b>：仅携带 protocolVersion int。
 */
public record ToggleContinuousPacket(int protocolVersion) {

    /**
     * Versions outside MIN..MAX are dropped silently in handle. With all three at 1, only packets
     * carrying 1 are acted on.
     */
    public static final int CURRENT_VERSION = 1;
    public static final int MIN_SUPPORTED_VERSION = 1;
    public static final int MAX_SUPPORTED_VERSION = 1;

    public ToggleContinuousPacket() {
        this(CURRENT_VERSION);
    }

    public static void encode(ToggleContinuousPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.protocolVersion());
    }

    public static ToggleContinuousPacket decode(FriendlyByteBuf buf) {
        return new ToggleContinuousPacket(buf.m_130242_());
    }

    public static void handle(ToggleContinuousPacket pkt,
                              Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Both the version check and the toggle run inside the queued task, but the packet is
        // marked handled at once whatever the outcome. A packet with no sender does nothing.
        ctx.enqueueWork(() -> {
            // 版本不在支持范围内 → 直接丢弃
            if (pkt.protocolVersion() < MIN_SUPPORTED_VERSION ||
                    pkt.protocolVersion() > MAX_SUPPORTED_VERSION) {
                return;
            }
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                ContinuousMode.toggle(player);
            }
        });
        ctx.setPacketHandled(true);
    }
}
