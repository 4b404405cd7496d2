/*
 * Defines the single SimpleChannel used by every mod packet and registers the seven packet types
 * on it. Both version predicates demand an exact match with PROTOCOL, so a peer reporting any
 * other version string is refused.
 */
package com.github.dalvitor.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 客户端↔服务端的网络频道；两端协议版本须一致。
 *
 * <p>包 id 按注册顺序分配，新包往尾部追加。</p>
 */
public final class Network {

    /**
     * Must change whenever a packet's wire format or the registration order changes, so that peers
     * with different layouts refuse each other instead of misreading bytes.
     */
    private static final String PROTOCOL = "1.2.0";

    public static final ResourceLocation CHANNEL_ID = ResourceLocation.fromNamespaceAndPath("dalvitor", "main");

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            CHANNEL_ID,
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );

    /**
     * Counter shared across calls to register(): ids run 0..6 in call order, and a second call
     * would continue from 7.
     */
    private static int nextId = 0;

    private Network() {}

    /**
     * Must be called once on each side with this same order, since ids are assigned by position;
     * GateStatePacket, registered last, gets id 6.
     */
    public static void register() {
        CHANNEL.registerMessage(nextId++,
                RequestAutoSolvePacket.class,
                RequestAutoSolvePacket::encode,
                RequestAutoSolvePacket::decode,
                RequestAutoSolvePacket::handle);
        CHANNEL.registerMessage(nextId++,
                SolverToastPacket.class,
                SolverToastPacket::encode,
                SolverToastPacket::decode,
                SolverToastPacket::handle);
        CHANNEL.registerMessage(nextId++,
                SolvePlanPacket.class,
                SolvePlanPacket::encode,
                SolvePlanPacket::decode,
                SolvePlanPacket::handle);
        CHANNEL.registerMessage(nextId++,
                SolveAdvicePacket.class,
                SolveAdvicePacket::encode,
                SolveAdvicePacket::decode,
                SolveAdvicePacket::handle);
        CHANNEL.registerMessage(nextId++,
                ToggleContinuousPacket.class,
                ToggleContinuousPacket::encode,
                ToggleContinuousPacket::decode,
                ToggleContinuousPacket::handle);
        CHANNEL.registerMessage(nextId++,
                SolveTracePacket.class,
                SolveTracePacket::encode,
                SolveTracePacket::decode,
                SolveTracePacket::handle);
        CHANNEL.registerMessage(nextId++,
                GateStatePacket.class,
                GateStatePacket::encode,
                GateStatePacket::decode,
                GateStatePacket::handle);
    }
}
