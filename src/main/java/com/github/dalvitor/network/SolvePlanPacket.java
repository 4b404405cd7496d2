/*
 * Carries a solve plan from server to client preview: placements at (q, r), each with a tag and
 * synthesized flag, plus a Summary of counts, ink cost and elapsed time. The constructors replace
 * nulls with an empty list or Summary.EMPTY and store an unmodifiable copy of the placements.
 * encode writes the placement count, each placement, then the summary fields; decode reads them in
 * exactly that order, so the two must change together. handle passes the decoded plan to
 * SolvePreviewOverlay.accept on the client, and sendClearTo uses the same path with an empty plan.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.client.SolvePreviewOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: 求解计划,供客户端预览叠加层显示。
 *
 * <p>每个放置只携带 (q, r, tag, synthesized) 四个字段。
 */
public record SolvePlanPacket(List<SolvePlanPacket.Placement> placements, SolvePlanPacket.Summary summary) {

    public record Placement(int q, int r, String tag, boolean synthesized) {
        public Placement {
            // Tags longer than MAX_TAG_LEN are cut here, so encode's limited string write never
            // receives a longer one. A null tag stays null and is written as "".
            if (tag != null && tag.length() > MAX_TAG_LEN) tag = tag.substring(0, MAX_TAG_LEN);
        }
    }

    /** 求解摘要,便于 HUD / tooltip 直接显示。 */
    public record Summary(int placeCount, int combineCount, int distinctAspects,
                          int totalAspects, int inkCost, long elapsedMs) {
        public static final Summary EMPTY = new Summary(0, 0, 0, 0, 0, 0);
        /**
         * Example: 5 placements and 3 combinations give 8 steps.
         */
        public int totalSteps() { return placeCount + combineCount; }
    }

    public static SolvePlanPacket empty() {
        return new SolvePlanPacket(List.of(), Summary.EMPTY);
    }

    public boolean isEmpty() { return placements.isEmpty(); }

    /**
     * encode keeps only the first 256 placements while the Summary goes out unchanged. As a
     * result, a decoded plan may report a placeCount larger than its placement list.
     */
    public static final int MAX_PLACEMENTS = 256;
    private static final int MAX_TAG_LEN = 64;

    public SolvePlanPacket {
        placements = placements == null ? List.of() : List.copyOf(placements);
        summary = summary == null ? Summary.EMPTY : summary;
    }

    /** 用于客户端 HUD/日志的简短描述。 */
    public String describe() {
        // Example output for 4 placements and 2 combinations over 4 cells: "4 放置 + 2 合成, 4 个格子".
        return summary.placeCount() + " 放置 + " + summary.combineCount() + " 合成, " + placements.size() + " 个格子";
    }

    /** 只读列表。 */
    public List<Placement> placementsView() {
        // The returned list cannot be modified; callers that need to edit it must make their own
        // copy.
        return Collections.unmodifiableList(new ArrayList<>(placements));
    }

    public static void encode(SolvePlanPacket packet, FriendlyByteBuf buf) {
        List<Placement> ps = packet.placements();
        int n = Math.min(ps.size(), MAX_PLACEMENTS);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Placement p = ps.get(i);
            buf.m_130130_(p.q());
            buf.m_130130_(p.r());
            buf.m_130072_(p.tag() == null ? "" : p.tag(), MAX_TAG_LEN);
            buf.writeBoolean(p.synthesized());
        }
        Summary s = packet.summary();
        buf.m_130130_(s.placeCount());
        buf.m_130130_(s.combineCount());
        buf.m_130130_(s.distinctAspects());
        buf.m_130130_(s.totalAspects());
        buf.m_130130_(s.inkCost());
        buf.m_130103_(s.elapsedMs());
    }

    public static SolvePlanPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count above MAX_PLACEMENTS cannot come from encode, so it is treated as corrupt input
        // and decoding fails instead of allocating for it.
        if (n < 0 || n > MAX_PLACEMENTS) {
            throw new IllegalArgumentException("非法放置数量: " + n);
        }
        List<Placement> ps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int q = buf.m_130242_();
            int r = buf.m_130242_();
            String tag = buf.m_130136_(MAX_TAG_LEN);
            boolean synthesized = buf.readBoolean();
            ps.add(new Placement(q, r, tag, synthesized));
        }
        // Java evaluates these arguments left to right, matching the order encode wrote the six
        // values. elapsedMs alone uses the long read.
        Summary s = new Summary(
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130258_());
        return new SolvePlanPacket(ps, s);
    }

    public static void handle(SolvePlanPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> Minecraft.m_91087_().execute(() -> SolvePreviewOverlay.accept(packet)));
        ctx.setPacketHandled(true);
    }

    public static void sendTo(ServerPlayer player, SolvePlanPacket packet) {
        // Unlike the advice packet, empty plans are sent too, which is how sendClearTo reaches the
        // client.
        if (player == null || packet == null) return;
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /** 清空 Overlay:发送一个空放置列表。 */
    public static void sendClearTo(ServerPlayer player) {
        if (player == null) return;
        SolvePlanPacket empty = new SolvePlanPacket(List.of(), Summary.EMPTY);
        Network.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), empty);
    }
}
