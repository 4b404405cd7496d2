/*
 * Carries the research gate status from the server to one client and stores it in the client-side
 * GateState. encode writes two booleans, a count byte and then the keys. decode reads them back in
 * the same order and rejects counts outside 0..16. handle defers the GateState update to the
 * client's work queue.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.client.GateState;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 服务端 → 客户端：研究门禁状态。
 *
 * <p><b>字段</b>：{@code unlocked} 是否已解锁；{@code gateConfigured} 门禁是否生效；
 * {@code missingKeys} 缺少的研究条目。</p>
 */
public record GateStatePacket(boolean unlocked, boolean gateConfigured, String[] missingKeys) {

    /** 缺失条目数与单条长度上限，防止包过大。 */
    private static final int MAX_MISSING = 16;
    private static final int MAX_KEY_LEN = 128;

    /** null 视为空数组。 */
    public GateStatePacket {
        // Normalizing here lets encode read missingKeys.length without a null check.
        missingKeys = missingKeys == null ? new String[0] : missingKeys;
    }

    public static void encode(GateStatePacket p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.unlocked);
        buf.writeBoolean(p.gateConfigured);
        // Extra keys are dropped, so 20 keys send only the first 16; since n is at most 16, it
        // fits in the signed byte written next.
        int n = Math.min(p.missingKeys.length, MAX_MISSING);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            // Null entries go out as empty strings, and longer keys are cut to their first 128
            // characters before writing.
            String k = p.missingKeys[i] == null ? "" : p.missingKeys[i];
            buf.m_130072_(k.length() > MAX_KEY_LEN ? k.substring(0, MAX_KEY_LEN) : k, MAX_KEY_LEN);
        }
    }

    public static GateStatePacket decode(FriendlyByteBuf buf) {
        boolean unlocked = buf.readBoolean();
        boolean configured = buf.readBoolean();
        int n = buf.readByte();
        // Rejects any count the encoder could never produce, before the array is allocated.
        if (n < 0 || n > MAX_MISSING) throw new IllegalArgumentException("非法门禁缺失条目数: " + n);
        String[] missing = new String[n];
        for (int i = 0; i < n; i++) missing[i] = buf.m_130136_(MAX_KEY_LEN);
        return new GateStatePacket(unlocked, configured, missing);
    }

    public static void handle(GateStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // 仅在本地玩家存在时更新状态
            if (mc.f_91074_ != null) {
                GateState.set(packet.unlocked(), packet.gateConfigured(), packet.missingKeys());
            }
        });
        // Marked as handled at once; the queued update runs later.
        ctx.setPacketHandled(true);
    }

    public void sendTo(ServerPlayer player) {
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), this);
    }
}
