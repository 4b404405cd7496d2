/*
 * Pushes each online player's research-gate state to the client on a fixed interval, and sends a
 * GateStatePacket only when the unlocked flag differs from the last one sent. tick limits work to
 * one syncAll pass every SYNC_INTERVAL_TICKS calls. syncAll records each sent flag in LAST_SENT,
 * keyed by player UUID. onPlayerLogout removes that entry, so the first pass after the player
 * returns sends again.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.network.GateStatePacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 服务端研究门禁状态下发器：只在玩家的解锁状态变化时才向客户端发包。
 *
 * <p>{@link #onPlayerLogout} 清掉该玩家的缓存，下次上线重新下发。</p>
 */
public final class GateSync {

    /** 每多少 tick 遍历一次在线玩家。 */
    private static final int SYNC_INTERVAL_TICKS = 40;

    /** 每玩家上次发送的解锁状态。 */
    private static final Map<UUID, Boolean> LAST_SENT = new ConcurrentHashMap<>();

    /** 周期计数；每 SYNC_INTERVAL_TICKS 命中一次。 */
    private static int tickCounter = 0;

    private GateSync() {
    }

    /**
     * 服务端每 tick 调一次；同步过程中的任何异常只记 debug 日志，不向外抛。
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        // Post-increment makes the very first call run a pass: counts 0, 40 and 80 sync, while 1
        // to 39 return.
        if (tickCounter++ % SYNC_INTERVAL_TICKS != 0) return;
        try {
            syncAll(server);
        } catch (Throwable t) {
            DalviTorResearch.LOGGER.debug("[DalviTor] 门禁状态同步失败（不影响功能）", t);
        }
    }

    private static void syncAll(MinecraftServer server) {
        // 未配置前置研究时所有玩家都视为已解锁。
        List<String> required = ResearchGate.requiredAny();
        boolean configured = !required.isEmpty();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p == null || p.m_9232_()) continue;
            boolean unlocked = configured ? ResearchGate.isUnlocked(p) : true;
            Boolean last = LAST_SENT.get(p.m_20148_());
            // A packet goes out only when the flag flips or none has been sent yet. A change in
            // the missing list alone does not trigger a resend.
            if (last != null && last == unlocked) continue;
            // The flag is recorded before the packet is built and sent.
            LAST_SENT.put(p.m_20148_(), unlocked);
            String[] missing = configured ? ResearchGate.missing(p).toArray(new String[0]) : new String[0];
            new GateStatePacket(unlocked, configured, missing).sendTo(p);
        }
    }

    /**
     * 玩家离线时调用：清掉其缓存状态。
     */
    public static void onPlayerLogout(UUID playerId) {
        LAST_SENT.remove(playerId);
    }
}
