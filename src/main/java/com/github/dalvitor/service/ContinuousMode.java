/*
 * Keeps a per-player continuous-research flag in STATES and, while the flag is on, starts an
 * automatic solve whenever the note on the research table changes. toggle adds or removes a State
 * and polls once right away. tick drops the State when a player who had been at the table leaves
 * it, and otherwise calls pollOnce on a throttle. pollOnce hashes the current note and asks
 * ContinuousDecision whether to start, recording the digest only when it does.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.AutoResearchService;
import com.github.dalvitor.DalviTorResearch;
import com.github.dalvitor.client.ContinuousDecision;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.network.Msg;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import tc4revival.aspect.AspectCatalog;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.ResearchNote;

/**
 * 持续研究模式 —— 维护每个玩家的「持续研究 ON/OFF」状态，
 * 由 {@link #toggle}（例如经 {@link com.github.dalvitor.network.ToggleContinuousPacket}）翻转。
 *
 * <ol>
 *   <li>每 {@value #POLL_INTERVAL_TICKS} 服务端 tick 轮询一次研究台上的笔记 —
 *       检测到笔记 digest 与上次不同 → 由 {@link ContinuousDecision#shouldStart} 决策后
 *       自动触发 {@link AutoResearchService#start}。
 *   <li>求解完成后 digest 未变 → 不重启；放入新笔记 → digest 变 → 重启。
 *   <li>玩家曾在研究台上、之后关闭研究台 → 自动停止持续研究。
 * </ol>
 *
 * <p>{@link #onSolveFinished} / {@link #onSolveFailed} 不做处理，触发只看笔记变化。
 */
public final class ContinuousMode {

    /** 每 {@value #POLL_INTERVAL_TICKS} 服务端 tick 检查一次。 */
    private static final int POLL_INTERVAL_TICKS = 4;

    /**
     * Presence of a key is the on flag itself. A ConcurrentHashMap lets tick remove entries while
     * iterating over values without a ConcurrentModificationException.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private ContinuousMode() {}

    /** 切换玩家的持续研究 ON/OFF；返回切换后是否在持续研究。 */
    public static boolean toggle(ServerPlayer player) {
        UUID id = player.m_20148_();
        State s = STATES.get(id);
        if (s != null) {
            STATES.remove(id);
            player.m_213846_(Msg.translatable("dalvitor.msg.cont.off"));
            DalviTorResearch.LOGGER.info("[DalviTor] 持续研究已关闭（player={}）", id);
            return false;
        }
        // A fresh State starts with lastDigest 0, pollCounter 0 and wasOnTable false.
        State fresh = new State(id, DalviTorResearch.mode());
        STATES.put(id, fresh);
        player.m_213846_(Msg.translatable("dalvitor.msg.cont.on"));
        DalviTorResearch.LOGGER.info("[DalviTor] 持续研究已开启（player={}）", id);
        // 立刻做一次首轮检查——玩家点完按钮就该看到初始反馈
        try {
            pollOnce(player, fresh);
        } catch (RuntimeException e) {
            // 首轮出错也别让开关失效
            DalviTorResearch.LOGGER.debug("[DalviTor] 持续研究首次检查失败（不影响功能）", e);
        }
        return true;
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && STATES.containsKey(player.m_20148_());
    }

    /** 玩家下线 — 状态不持久化，下线就摘掉避免泄漏。 */
    public static void onPlayerLogout(ServerPlayer player) {
        STATES.remove(player.m_20148_());
    }

    /** 服务端 tick — 节流轮询笔记槽。 */
    public static void tick() {
        if (STATES.isEmpty()) return;
        for (State s : STATES.values()) {
            ServerPlayer player = serverPlayerOf(s.uuid);
            // A player who cannot be found, or for whom m_9232_ is true, is skipped but keeps the
            // State. The flag then lasts until it is toggled off or the player logs out.
            if (player == null || player.m_9232_()) continue;
            // 不在研究台：若之前在研究台上，视为关闭研究台 → 停止持续研究
            if (!(player.f_36096_ instanceof ResearchTableMenu)) {
                // Turning the mode on away from the table keeps it on. It stops only after the
                // player has been seen at the table once and then leaves.
                if (s.wasOnTable) {
                    STATES.remove(s.uuid);
                    player.m_213846_(Msg.translatable("dalvitor.msg.cont.stopped_table_closed"));
                    DalviTorResearch.LOGGER.info("[DalviTor] 持续研究已停止（研究台关闭，player={}）",
                            s.uuid);
                }
                continue;
            }
            s.wasOnTable = true;
            // ── 节流：每 POLL_INTERVAL_TICKS 服务端 tick 做一次 ──
            if (s.pollCounter-- > 0) continue;
            s.pollCounter = POLL_INTERVAL_TICKS;
            try {
                pollOnce(player, s);
            } catch (RuntimeException e) {
                DalviTorResearch.LOGGER.debug("[DalviTor] 持续研究轮询失败（不影响功能）", e);
            }
        }
    }

    /** 轮询单步 — 检查笔记变化 → 决策 → 触发 AutoResearchService。 */
    private static void pollOnce(ServerPlayer player, State s) {
        if (!(player.f_36096_ instanceof ResearchTableMenu menu)) return;
        AspectCatalog catalog = TCAspects.catalog();
        Optional<ResearchNote> noteOpt =
                NoteReader.readFrom(menu.table(), catalog);
        // 没读到笔记 → 保留旧 digest
        if (noteOpt.isEmpty()) return;
        ResearchNote note = noteOpt.get();
        long digest = digestOf(note);
        ContinuousDecision.State decision = new ContinuousDecision.State(s.lastDigest);
        boolean shouldStart = ContinuousDecision.shouldStart(
                decision,
                /*digest=*/digest,
                /*noteComplete=*/note.complete(),
                /*userPaused=*/false,
                /*alreadySolving=*/AutoResearchService.isSolving(player));
        // lastDigest changes only when a start is decided. A note rejected now, for example
        // because a solve is still running, is compared against the old digest again on the next
        // poll.
        if (!shouldStart) return;
        s.lastDigest = digest;
        // Falls back to the current global mode when the State holds none.
        SolveMode mode = s.mode != null ? s.mode : DalviTorResearch.mode();
        player.m_213846_(Msg.translatable(
                "dalvitor.msg.cont.detected",
                Msg.translatable(mode.shortNameKey()).getString()));
        DalviTorResearch.LOGGER.info(
                "[DalviTor] 持续研究：检测到新笔记，自动起解（player={}, mode={}）",
                player.m_20148_(), mode);
        AutoResearchService.start(player, mode);
    }

    /** 在 {@link SolveScheduler#digestOf} 基础上再混入笔记 key，得到笔记身份 digest。 */
    private static long digestOf(ResearchNote note) {
        long h = SolveScheduler.digestOf(note);
        // 把非空 key 按 FNV-1a 逐字符混入
        String key = note.key();
        // A null or empty key adds nothing and skips the fold, so the result equals
        // SolveScheduler.digestOf for that note.
        if (key != null && !key.isEmpty()) {
            for (int i = 0; i < key.length(); i++) {
                h ^= key.charAt(i);
                h *= 0x100000001b3L;
            }
            // 高低 32 位折叠
            h ^= (h >>> 32);
        }
        return h;
    }

    /**
     * 求解结束回调：不做处理；下次放入新笔记时由 pollOnce 的 digest 变化触发。
     */
    public static void onSolveFinished(ServerPlayer player) {
    }

    /** 求解失败回调：不做处理。 */
    public static void onSolveFailed(ServerPlayer player) {}

    private static ServerPlayer serverPlayerOf(UUID id) {
        // Returns null when no server is available, and tick treats that like an absent player.
        MinecraftServer srv = DalviTorResearch.serverOrNull();
        return srv == null ? null : srv.m_6846_().m_11259_(id);
    }

    /** 单玩家持续研究状态。 */
    private static final class State {
        final UUID uuid;
        /** 模式在开启瞬间快照（开启后切全局 mode 不影响本次持续研究）。 */
        final SolveMode mode;
        /** 上次处理的笔记 digest（用于 {@link ContinuousDecision#shouldStart} 比对）。 */
        long lastDigest;
        /** 玩家是否曾在研究台中 —— 用来识别「关闭研究台」（停止持续研究）。 */
        boolean wasOnTable;
        /** 节流计数器：每 POLL_INTERVAL_TICKS 一次。 */
        int pollCounter;

        State(UUID uuid, SolveMode mode) {
            this.uuid = uuid;
            this.mode = mode;
        }
    }
}
