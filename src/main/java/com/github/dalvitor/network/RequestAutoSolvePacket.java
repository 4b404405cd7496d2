/*
 * Carries a client's request to start automatic solving, tagged with the protocol version that
 * decides which fields are on the wire. decode reads the version first and then only the mode and
 * goal strings that version includes, leaving absent ones as "". On the server, handle checks the
 * version range, resolves mode() and goal() (which fall back to defaults for older versions or
 * blank ids), and passes them with the sending player to AutoResearchService.start.
 */
package com.github.dalvitor.network;

import com.github.dalvitor.AutoResearchService;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: 请求自动求解。
 *
 * <p>协议版本化:
 * <ul>
 *   <li>V1: 仅版本号</li>
 *   <li>V2: + modeId</li>
 *   <li>V3: + goalId(当前)</li>
 * </ul>
 *
 * <p>服务端收到不在支持范围内的版本时,会向发送者说明版本不匹配并拒绝请求。
 */
public record RequestAutoSolvePacket(int protocolVersion, String modeId, String goalId) {

    /**
     * Every convenience constructor stamps this version, so packets built here always carry both
     * modeId and goalId.
     */
    public static final int CURRENT_VERSION = 3;
    /** 服务端能接受的最低/最高客户端版本。 */
    public static final int MIN_SUPPORTED_VERSION = 1;
    /**
     * Versions outside MIN..MAX are refused in handle. For example, a client sending 4 is told
     * "客户端=4" against "1..3", and nothing starts.
     */
    public static final int MAX_SUPPORTED_VERSION = 3;

    private static final int MAX_MODE_ID_LEN = 32;

    public RequestAutoSolvePacket(String modeId, String goalId) {
        this(CURRENT_VERSION, modeId, goalId);
    }

    public RequestAutoSolvePacket(String modeId) {
        this(CURRENT_VERSION, modeId, SolveGoal.DEFAULT.id());
    }

    /** 使用默认模式与默认目标。 */
    public RequestAutoSolvePacket() {
        this(CURRENT_VERSION, SolveMode.DEFAULT.id(), SolveGoal.DEFAULT.id());
    }

    /** 未携带 mode 的情况一律降级到默认。 */
    public SolveMode mode() {
        if (protocolVersion < 2 || modeId == null || modeId.isEmpty()) return SolveMode.DEFAULT;
        return SolveMode.byId(modeId);
    }

    public SolveGoal goal() {
        // Example: a V2 packet with goalId "x" still yields SolveGoal.DEFAULT, because goal ids
        // only count from version 3.
        if (protocolVersion < 3 || goalId == null || goalId.isEmpty()) return SolveGoal.DEFAULT;
        return SolveGoal.byId(goalId);
    }

    public static void encode(RequestAutoSolvePacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.protocolVersion());
        buf.m_130072_(packet.modeId() == null ? "" : packet.modeId(), MAX_MODE_ID_LEN);
        buf.m_130072_(packet.goalId() == null ? "" : packet.goalId(), MAX_MODE_ID_LEN);
    }

    public static RequestAutoSolvePacket decode(FriendlyByteBuf buf) {
        int version = buf.m_130242_();
        // A field is on the wire only from the version that introduced it. V1 carries neither
        // string and V2 has no goal; skipped fields stay "" and later map to the defaults.
        String modeId = version >= 2 ? buf.m_130136_(MAX_MODE_ID_LEN) : "";
        String goalId = version >= 3 ? buf.m_130136_(MAX_MODE_ID_LEN) : "";
        return new RequestAutoSolvePacket(version, modeId, goalId);
    }

    public static void handle(RequestAutoSolvePacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The version check and the start call run inside the enqueued work, not directly in this
        // method; setPacketHandled is called regardless of the outcome.
        ctx.enqueueWork(() -> {
            if (packet.protocolVersion() < MIN_SUPPORTED_VERSION
                    || packet.protocolVersion() > MAX_SUPPORTED_VERSION) {
                ServerPlayer sender = ctx.getSender();
                if (sender != null) {
                    // 显式版本号告知:客户端能看到升级/降级引导
                    sender.m_213846_(Component.m_237113_(
                            "[DalviTor] 自动解锁请求协议版本不匹配（客户端="
                                    + packet.protocolVersion()
                                    + "，服务端支持 " + MIN_SUPPORTED_VERSION + ".." + MAX_SUPPORTED_VERSION
                                    + "），已拒绝。请升级或降级 mod。"));
                }
                return;
            }
            // Reaching here means the version is in range. Without a sender, the request is
            // dropped silently.
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                AutoResearchService.start(sender, packet.mode(), packet.goal());
            }
        });
        ctx.setPacketHandled(true);
    }
}
