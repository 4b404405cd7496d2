/*
 * Carries solve-assist advice from server to client: a headline key with arguments, an action key,
 * and up to MAX_LINES typed lines, each a text key plus arguments. The constructors replace nulls
 * with "" or an empty list, so encode never meets a null field. encode writes the headline fields,
 * a one-byte line count and then each line; decode reads them back in the same order and rejects
 * an out-of-range count. On the client, handle hands the packet to SolveAdviceOverlay.accept.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.client.SolveAdviceOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: solve assist advice for the client overlay.
 */
public record SolveAdvicePacket(
        List<SolveAdvicePacket.Line> lines,
        String headlineKey,
        String headlineArgs,
        String actionKey) {

    /**
     * Each line's Kind is written and read back by its constant in this enum, so both sides need
     * the same constants in the same order.
     */
    public enum Kind {
        TITLE,
        INFO,
        MISSING,
        ROUTE,
        ACTION
    }

    public record Line(Kind kind, String textKey, String args) {
        public Line {
            textKey = textKey == null ? "" : textKey;
            args = args == null ? "" : args;
        }
    }

    public static final int MAX_LINES = 10;
    private static final int MAX_TEXT_LEN = 256;

    public SolveAdvicePacket {
        // List.copyOf stores an unmodifiable list, so later changes to the caller's list do not
        // reach the packet.
        lines = lines == null ? List.of() : List.copyOf(lines);
        headlineKey = headlineKey == null ? "" : headlineKey;
        headlineArgs = headlineArgs == null ? "" : headlineArgs;
        actionKey = actionKey == null ? "" : actionKey;
    }

    public static SolveAdvicePacket of(String headlineKey, String headlineArg, String actionKey, List<Line> lines) {
        return new SolveAdvicePacket(lines, headlineKey, headlineArg, actionKey);
    }

    public boolean isEmpty() {
        // Only lines and headlineKey count. A packet carrying just an actionKey is still empty,
        // and sendTo drops it.
        return lines.isEmpty() && headlineKey.isEmpty();
    }

    public static void encode(SolveAdvicePacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.headlineKey(), 96);
        buf.m_130072_(packet.headlineArgs(), MAX_TEXT_LEN);
        buf.m_130072_(packet.actionKey(), 96);
        // Lines past MAX_LINES are dropped silently; for example, 14 lines go out as the first 10.
        // This means decode never sees a count it rejects from this encoder.
        int n = Math.min(packet.lines().size(), MAX_LINES);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Line l = packet.lines().get(i);
            buf.m_130068_(l.kind());
            buf.m_130072_(l.textKey(), 96);
            buf.m_130072_(l.args(), MAX_TEXT_LEN);
        }
    }

    public static SolveAdvicePacket decode(FriendlyByteBuf buf) {
        String headlineKey = buf.m_130136_(96);
        String headlineArgs = buf.m_130136_(MAX_TEXT_LEN);
        String actionKey = buf.m_130136_(96);
        // readByte is signed, so a byte of 200 arrives as -56. The n < 0 check catches that along
        // with counts above MAX_LINES.
        int n = buf.readByte();
        if (n < 0 || n > MAX_LINES) {
            throw new IllegalArgumentException("非法建议行数: " + n);
        }
        List<Line> lines = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Kind kind = buf.m_130066_(Kind.class);
            String key = buf.m_130136_(96);
            String args = buf.m_130136_(MAX_TEXT_LEN);
            lines.add(new Line(kind, key, args));
        }
        return new SolveAdvicePacket(lines, headlineKey, headlineArgs, actionKey);
    }

    public static void handle(SolveAdvicePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> Minecraft.m_91087_().execute(() -> SolveAdviceOverlay.accept(packet)));
        ctx.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, SolveAdvicePacket packet) {
        // Empty packets are never sent here, so clearing the overlay has to go through
        // sendClearTo, whose all-blank packet bypasses this check.
        if (player == null || packet == null || packet.isEmpty()) return;
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendClearTo(ServerPlayer player) {
        if (player == null) return;
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SolveAdvicePacket(List.of(), "", "", ""));
    }
}
