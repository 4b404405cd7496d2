/*
 * Carries a solve trace from server to client for replay: ordered steps, each with an index, (q,
 * r), tag and anchor, plus a Summary of total steps, a truncated flag, elapsed time and distinct
 * aspect count. Constructors store an unmodifiable copy of the steps and replace null with an
 * empty list or Summary.EMPTY. encode and decode mirror each other field for field, steps first
 * and summary last. handle passes the result to SolveTraceReplay.accept on the client.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.client.SolveTraceReplay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: 求解轨迹,供客户端回放。
 *
 * <p>每步携带:{@code (index, q, r, tag, anchor)}。
 */
public record SolveTracePacket(List<SolveTracePacket.Step> steps, SolveTracePacket.Summary summary) {

    public record Step(int index, int q, int r, String tag, int anchor) {
        public Step {
            // As with plan placements, a tag over MAX_TAG_LEN is trimmed here so encode's limited
            // write accepts it.
            if (tag != null && tag.length() > MAX_TAG_LEN) tag = tag.substring(0, MAX_TAG_LEN);
        }
    }

    /**
     * 追踪摘要:总步数、是否截断、耗时(ms)、不同特质数。
     */
    public record Summary(int totalSteps, boolean truncated, long elapsedMs, int distinctAspects) {
        public static final Summary EMPTY = new Summary(0, false, 0, 0);
    }

    public static SolveTracePacket empty() {
        return new SolveTracePacket(List.of(), Summary.EMPTY);
    }

    public boolean isEmpty() { return steps.isEmpty(); }

    /**
     * encode sends at most 512 steps. The summary's totalSteps and truncated flag are sent as
     * given and are not adjusted to that cap.
     */
    public static final int MAX_STEPS = 512;
    private static final int MAX_TAG_LEN = 64;

    public SolveTracePacket {
        steps = steps == null ? List.of() : List.copyOf(steps);
        summary = summary == null ? Summary.EMPTY : summary;
    }

    public static void encode(SolveTracePacket packet, FriendlyByteBuf buf) {
        List<Step> ss = packet.steps();
        int n = Math.min(ss.size(), MAX_STEPS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Step s = ss.get(i);
            buf.m_130130_(s.index());
            buf.m_130130_(s.q());
            buf.m_130130_(s.r());
            buf.m_130072_(s.tag() == null ? "" : s.tag(), MAX_TAG_LEN);
            buf.m_130130_(s.anchor());
        }
        Summary s = packet.summary();
        buf.m_130130_(s.totalSteps());
        buf.writeBoolean(s.truncated());
        buf.m_130103_(s.elapsedMs());
        buf.m_130130_(s.distinctAspects());
    }

    public static SolveTracePacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count above MAX_STEPS cannot come from encode, so decoding throws instead of reading
        // further into a corrupt stream.
        if (n < 0 || n > MAX_STEPS) {
            throw new IllegalArgumentException("非法轨迹步数: " + n);
        }
        List<Step> ss = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int index = buf.m_130242_();
            int q = buf.m_130242_();
            int r = buf.m_130242_();
            String tag = buf.m_130136_(MAX_TAG_LEN);
            int anchor = buf.m_130242_();
            ss.add(new Step(index, q, r, tag, anchor));
        }
        // Left-to-right argument evaluation keeps the reads in write order: total, flag, the long
        // elapsed time, then distinct aspects.
        Summary s = new Summary(
                buf.m_130242_(),
                buf.readBoolean(),
                buf.m_130258_(),
                buf.m_130242_());
        return new SolveTracePacket(ss, s);
    }

    public static void handle(SolveTracePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> Minecraft.m_91087_().execute(() -> SolveTraceReplay.accept(packet)));
        ctx.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, SolveTracePacket packet) {
        if (player == null || packet == null) return;
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendClearTo(ServerPlayer player) {
        if (player == null) return;
        // sendTo has no empty check, so this empty() packet goes out like any other.
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), empty());
    }
}
