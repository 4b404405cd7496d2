/*
 * Acts as the mod's entry point and holds the server-wide solve mode and goal in two volatile
 * statics, read and written through the accessors below. The constructor wires networking, config,
 * client-only hooks, a creative tab and game-bus listeners, then bootstraps the solver layer. At
 * the end of each server tick it drives AutoResearchService and then GateSync. On logout it clears
 * per-player state in four services, and on server start and stop it loads and flushes SolveStats,
 * logging failures without rethrowing. The /dalvitor command tree is built on command
 * registration, and OP level 2 guards mode, goal, research, stats reset and some debug
 * subcommands.
 */
package com.github.dalvitor;

import com.github.dalvitor.bootstrap.AddonResearchBootstrap;
import com.github.dalvitor.client.BookPrereqCreativeTab;
import com.github.dalvitor.client.SolveTraceReplay;
import com.github.dalvitor.config.SolveGoal;
import com.github.dalvitor.config.SolveMode;
import com.github.dalvitor.config.Tc4Config;
import com.github.dalvitor.network.Msg;
import com.github.dalvitor.network.Network;
import com.github.dalvitor.service.BatchQueue;
import com.github.dalvitor.service.ContinuousMode;
import com.github.dalvitor.service.GateSync;
import com.github.dalvitor.service.OneClickResearch;
import com.github.dalvitor.service.ResearchGate;
import com.github.dalvitor.service.SolveStats;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(DalviTorResearch.MOD_ID)
public final class DalviTorResearch {

    public static final String MOD_ID = "dalvitor";
    public static final Logger LOGGER = LogManager.getLogger();

    /** 服务端解算拓扑与目标；volatile 保证跨线程可见性。 */
    private static volatile SolveMode mode = SolveMode.DEFAULT;
    /**
     * Every accessor only reads or assigns a whole value and never combines a read with a write,
     * so volatile is the only synchronization used.
     */
    private static volatile SolveGoal goal = SolveGoal.DEFAULT;

    public static String getModeId() { return mode.id(); }

    /**
     * Unlike goal(SolveGoal), this does no null substitution, so mode holds exactly what
     * SolveMode.byId returns.
     */
    public static void setModeId(String id) { mode = SolveMode.byId(id); }

    public static SolveMode mode() { return mode; }

    /**
     * Stores m as given, with no fallback to DEFAULT.
     */
    public static void mode(SolveMode m) { mode = m; }

    /** 当前生效的解算目标。 */
    public static SolveGoal goal() { return goal; }

    public static void goal(SolveGoal g) {
        // A null argument becomes SolveGoal.DEFAULT, so this setter never leaves goal null.
        goal = (g == null) ? SolveGoal.DEFAULT : g;
    }

    public static String getGoalId() { return goal.id(); }

    /**
     * Stores the byId result directly, without the null fallback that goal(SolveGoal) applies.
     */
    public static void setGoalId(String id) { goal = SolveGoal.byId(id); }

    /**
     * The mod event bus is fetched once and shared by the client hooks, the tab register and the
     * tab-contents listener, while game events go on MinecraftForge.EVENT_BUS.
     */
    public DalviTorResearch(FMLJavaModLoadingContext context) {
        IEventBus bus = context.getModEventBus();
        LOGGER.info("[DalviTor] 自动研究 · DalviTorResearch v{} 启动中（modId={}）", ModVersion.display(), MOD_ID);
        Network.register();
        // 预加载配置；失败时仅告警（先于客户端注册，客户端保存的档位与目标随后生效）
        try {
            // Catching Throwable keeps even linkage errors from aborting mod construction, so
            // loading continues with whatever state Tc4Config is left in.
            Tc4Config.load();
        } catch (Throwable t) {
            LOGGER.warn("[DalviTor] 配置加载异常，使用默认？", t);
        }
        // The supplier-of-runnable shape lets DistExecutor load ClientHooks only on the client
        // dist, so a dedicated server never touches client classes.
        DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientHooks.register();
            ClientHooks.onModBus(bus);
        });
        // 研究索引创造模式栏：注册栏本身与其内容事件（MOD 总线）。
        DeferredRegister<CreativeModeTab> tabs = DeferredRegister.create(
                ResourceLocation.fromNamespaceAndPath("minecraft", "creative_mode_tab"), MOD_ID);
        // The entry is keyed by the m_135815_() value of TAB_ID, and the icon supplier builds a
        // new ItemStack of Items.f_42517_ each time it is called.
        tabs.register(BookPrereqCreativeTab.TAB_ID.m_135815_(),
                () -> BookPrereqCreativeTab.build(() -> new ItemStack(Items.f_42517_)));
        // The register has to be attached to the mod bus during construction, before registry
        // events fire, or the tab is never created.
        tabs.register(bus);
        bus.addListener(BookPrereqCreativeTab::onBuildCreativeModeTabContents);
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(this::onCommands);
        // 玩家下线：清理按玩家挂载的状态
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        // 解算统计生命周期：开服载入、停服落盘（失败仅告警不阻断）
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        // Start and stopping form one pair per server lifetime, so in single-player they can run
        // several times in one game session.
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopping);
        // 注册解算层并预热探测
        AddonResearchBootstrap.ensure();
        // Both calls run once, at mod construction, before any server exists; ensure is called
        // before probeOnce.
        AddonResearchBootstrap.probeOnce();
    }

    /** 当前服务器（无服务器时返回 null）。 */
    public static MinecraftServer serverOrNull() {
        // Static, so services can reach the running server without an event in hand.
        return ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * 玩家下线：清理 AutoResearch、批量、持续研究与门槛同步中该玩家的状态。
     */
    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pattern match restricts cleanup to ServerPlayer instances; other entity types in the
        // event are ignored.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // AutoResearchService and GateSync receive the value of sp.m_20148_(), while
            // BatchQueue and ContinuousMode receive the player object itself.
            AutoResearchService.evictPlayer(sp.m_20148_());
            BatchQueue.onPlayerLogout(sp);
            ContinuousMode.onPlayerLogout(sp);
            GateSync.onPlayerLogout(sp.m_20148_());
        }
    }

    private void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases, so filtering on END makes each
        // service advance once per tick, with AutoResearchService always before GateSync.
        if (event.phase == TickEvent.Phase.END) {
            // 每 tick 末推进研究解算
            AutoResearchService.tick();
            // 同步研究门槛状态
            GateSync.tick(event.getServer());
        }
    }

    /** 载入解算统计历史（失败仅告警，按空统计处理，不阻断开服）。 */
    private void onServerStarted(ServerStartedEvent event) {
        try {
            // Any failure is only logged, so the server still starts.
            SolveStats.Save.load();
        } catch (Throwable t) {
            LOGGER.warn("[DalviTor] 载入解算统计失败（按空统计处理）", t);
        }
    }

    /** 停服落盘（失败仅告警不影响关服）。 */
    private void onServerStopping(ServerStoppingEvent event) {
        try {
            // Any failure is only logged, so shutdown proceeds.
            SolveStats.Save.flush();
        } catch (Throwable t) {
            LOGGER.warn("[DalviTor] 保存解算统计失败（不影响关服）", t);
        }
    }


    /**
     * 给玩家应用一键研究效果。targetName 为 null 则给执行者自己。
     */
    private static int grantResearch(CommandSourceStack source, String targetName) {
        // With a null targetName and a source whose m_230896_() is null, the method returns 0
        // without sending any message, because only resolvePlayer reports a missing player.
        ServerPlayer player = targetName == null
            ? source.m_230896_() : resolvePlayer(source, targetName);
        if (player == null) return 0;
        List<String> granted = OneClickResearch.grant(player);
        source.m_243053_(granted.isEmpty()
            ? Msg.translatable("dalvitor.msg.cmd.research_already", player.m_36316_().getName())
            : Msg.translatable("dalvitor.msg.cmd.research_granted", player.m_36316_().getName(), String.join(", ", granted)));
        // The Brigadier result is 1 when at least one key was granted and 0 when the player
        // already had everything; for example, granted ["a","b"] prints "a, b" and returns 1.
        return granted.isEmpty() ? 0 : 1;
    }

    /** 撤回玩家的一键研究效果。targetName 为 null 则撤自己。 */
    private static int revokeResearch(CommandSourceStack source, String targetName) {
        ServerPlayer player = targetName == null
            ? source.m_230896_() : resolvePlayer(source, targetName);
        if (player == null) return 0;
        List<String> revoked = OneClickResearch.revoke(player);
        source.m_243053_(revoked.isEmpty()
            ? Msg.translatable("dalvitor.msg.cmd.research_none", player.m_36316_().getName())
            : Msg.translatable("dalvitor.msg.cmd.research_revoked", player.m_36316_().getName(), String.join(", ", revoked)));
        // Mirrors grantResearch: the result is 0 when nothing was revoked, and the "none" message
        // goes to the executor as normal feedback.
        return revoked.isEmpty() ? 0 : 1;
    }

    /** 从在线玩家按名（忽略大小写）解析 ServerPlayer；未找到提示并返回 null。 */
    private static ServerPlayer resolvePlayer(CommandSourceStack source, String name) {
        // A linear scan over online players only, where the first case-insensitive match wins;
        // "steve" finds "Steve", and offline players are never found.
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        // Reports through m_81352_ and returns null, and both callers turn that null into a 0
        // result.
        source.m_81352_(Msg.translatable("dalvitor.msg.cmd.research_no_player", name));
        return null;
    }

    private void onCommands(RegisterCommandsEvent event) {
        // The bare /dalvitor has no permission requirement; it needs a player source and hands
        // that player to AutoResearchService.start.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("dalvitor")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                ServerPlayer player = source.m_230896_();
                if (player == null) {
                    source.m_81352_(Msg.playerOnly());
                    return 0;
                }
                AutoResearchService.start(player);
                return 1;
            });
        // /dalvitor mode <id>：切换服务端解算拓扑（OP2）
        LiteralArgumentBuilder<CommandSourceStack> modeNode = Commands.m_82127_("mode").requires(s -> s.m_6761_(2));
        // One literal child per SolveMode value, so tab completion lists every id and an unknown
        // id fails to parse rather than reaching byId; each lambda captures its own m.
        for (SolveMode m : SolveMode.values()) {
            modeNode = modeNode.then(Commands.m_82127_(m.id())
                .executes(ctx -> {
                    // Goes through Tc4Config.setServerMode instead of calling mode(m) directly.
                    Tc4Config.setServerMode(m);
                    ctx.getSource().m_243053_(Msg.modeChanged(m.id(), m.descriptionOneLine()));
                    return 1;
                }));
        }
        // The builder returned by then is reassigned to root; the same pattern is used for every
        // subtree below.
        root = root.then(modeNode);
        // /dalvitor goal <id>：切换解算目标（OP2）
        LiteralArgumentBuilder<CommandSourceStack> goalNode = Commands.m_82127_("goal").requires(s -> s.m_6761_(2));
        for (SolveGoal g : SolveGoal.values()) {
            goalNode = goalNode.then(Commands.m_82127_(g.id())
                .executes(ctx -> {
                    Tc4Config.setServerGoal(g);
                    ctx.getSource().m_243053_(Msg.goalChanged(g.id(), g.descriptionOneLine()));
                    return 1;
                }));
        }
        root = root.then(goalNode);
        // /dalvitor stats：成功率/平均耗时等解算统计汇总
        LiteralArgumentBuilder<CommandSourceStack> statsNode = Commands.m_82127_("stats")
            .executes(ctx -> {
                // The snapshot is read once and feeds every field of the message. "%.1f" rounds to
                // one decimal, so 66.666 prints as 66.7, and it uses the default locale's decimal
                // separator.
                SolveStats.Stats s = SolveStats.snapshot();
                ctx.getSource().m_243053_(Msg.translatable("dalvitor.msg.cmd.stats",
                    s.total(), s.successes(),
                    String.format("%.1f", s.successRate()),
                    s.avgMs(), s.avgPlacements(), s.avgCombines()));
                return 1;
            })
            // /dalvitor stats history：解算历史
            .then(Commands.m_82127_("history").executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                List<SolveStats.Entry> hist =
                    SolveStats.history();
                // An empty history still returns 1, because an empty list is not treated as a
                // failure.
                if (hist.isEmpty()) {
                    source.m_243053_(Msg.translatable("dalvitor.msg.cmd.stats_empty"));
                    return 1;
                }
                source.m_243053_(Msg.translatable("dalvitor.msg.cmd.stats_history_header", hist.size()));
                // Sends one chat line per entry, marking success with ✔ and failure with ✘.
                for (SolveStats.Entry e : hist) {
                    source.m_243053_(Msg.translatable("dalvitor.msg.cmd.stats_history_row",
                        e.playerName(), e.noteKey(), e.modeId(), e.goalId(),
                        e.success() ? "✔" : "✘", e.elapsedMs(), e.placements(), e.combines()));
                }
                return 1;
            }))
            // /dalvitor stats reset：重置统计（OP2）
            .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2)).executes(ctx -> {
                SolveStats.reset();
                ctx.getSource().m_243053_(Msg.translatable("dalvitor.msg.cmd.stats_reset"));
                return 1;
            }));
        root = root.then(statsNode);
        // /dalvitor research *：一键研究的授予/撤回/状态（OP2）
        LiteralArgumentBuilder<CommandSourceStack> researchNode = Commands.m_82127_("research")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("grant")
                .executes(ctx -> grantResearch(ctx.getSource(), null))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                    .executes(ctx -> grantResearch(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
            .then(Commands.m_82127_("revoke")
                .executes(ctx -> revokeResearch(ctx.getSource(), null))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                    .executes(ctx -> revokeResearch(ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
            .then(Commands.m_82127_("status")
                .executes(ctx -> {
                    // The OP level 2 requirement sits on the research node, so grant, revoke and
                    // status all inherit it.
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = source.m_230896_();
                    if (player == null) {
                        source.m_81352_(Msg.playerOnly());
                        return 0;
                    }
                    // Three comma-joined lists; an empty list becomes an empty string in the
                    // message.
                    source.m_243053_(Msg.translatable("dalvitor.msg.cmd.research_status",
                        String.join(", ", ResearchGate.requiredAny()),
                        String.join(", ", OneClickResearch.doneKeys(player)),
                        String.join(", ", ResearchGate.missing(player))));
                    return 1;
                }));
        root = root.then(researchNode);
        // /dalvitor debug ...：诊断子命令（部分需 OP2）
        LiteralArgumentBuilder<CommandSourceStack> debugNode = Commands.m_82127_("debug")
            .then(Commands.m_82127_("clear-cache")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // Clearing the cache is OP-only, while debug status below has no requirement.
                    AutoResearchService.debugClearCache();
                    ctx.getSource().m_243053_(Msg.translatable("dalvitor.msg.cmd.cache_cleared"));
                    return 1;
                }))
            .then(Commands.m_82127_("status")
                .executes(ctx -> {
                    // Reports three counters read one after another, with no lock held across the
                    // three reads.
                    ctx.getSource().m_243053_(Msg.translatable("dalvitor.msg.cmd.status",
                        AutoResearchService.debugPendingCount(),
                        AutoResearchService.debugJobCount(),
                        AutoResearchService.debugCacheSize()));
                    return 1;
                }))
            .then(Commands.m_82127_("reload-config")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // The command result mirrors the reload outcome: 1 on success and 0 on
                    // failure.
                    boolean ok = Tc4Config.reload();
                    ctx.getSource().m_243053_(ok
                        ? Msg.translatable("dalvitor.msg.cmd.config_reloaded")
                        : Msg.translatable("dalvitor.msg.cmd.config_reload_failed"));
                    return ok ? 1 : 0;
                }))
            .then(Commands.m_82127_("show-config")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // Sends the whole toString of the current config as one literal message.
                    ctx.getSource().m_243053_(Msg.literal(Tc4Config.get().toString()));
                    return 1;
                }));
        // Added in a separate statement after the chain; version has no permission requirement.
        debugNode = debugNode.then(Commands.m_82127_("version")
            .executes(ctx -> {
                ctx.getSource().m_243053_(Msg.translatable("dalvitor.msg.cmd.version", ModVersion.display()));
                return 1;
            }));
        root = root.then(debugNode);
        // /dalvitor gate：查询自己是否满足研究门槛，以及缺少哪些研究
        LiteralArgumentBuilder<CommandSourceStack> gateNode = Commands.m_82127_("gate").executes(ctx -> {
            CommandSourceStack source = ctx.getSource();
            ServerPlayer player = source.m_230896_();
            if (player == null) {
                source.m_81352_(Msg.playerOnly());
                return 0;
            }
            // The unlocked flag and the missing list are queried separately. When missing is
            // empty, the message lists requiredAny instead, joined with " / ".
            boolean unlocked = ResearchGate.isUnlocked(player);
            List<String> missing = ResearchGate.missing(player);
            source.m_243053_(Msg.translatable(
                unlocked ? "dalvitor.msg.cmd.gate_unlocked" : "dalvitor.msg.cmd.gate_locked",
                String.join(" / ", missing.isEmpty() ? ResearchGate.requiredAny() : missing)));
            return unlocked ? 1 : 0;
        });
        // /dalvitor batch + /dalvitor batch stop：启动批量研究；stop 停止进行中的批量。
        LiteralArgumentBuilder<CommandSourceStack> batchNode = Commands.m_82127_("batch")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                ServerPlayer player = source.m_230896_();
                if (player == null) { source.m_81352_(Msg.playerOnly()); return 0; }
                // BatchQueue.start returns a count, and the command reports 1 only when it is
                // above zero; this lambda itself sends no feedback.
                int started = BatchQueue.start(player);
                return started > 0 ? 1 : 0;
            })
            .then(Commands.m_82127_("stop")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = source.m_230896_();
                    if (player == null) { source.m_81352_(Msg.playerOnly()); return 0; }
                    // isRunning is read before stop so the reply can say whether a batch was
                    // actually stopped; stop is called in either case.
                    boolean was = BatchQueue.isRunning(player);
                    BatchQueue.stop(player);
                    source.m_243053_(Msg.translatable(
                        was ? "dalvitor.msg.batch.stopped" : "dalvitor.msg.batch.not_running"));
                    return was ? 1 : 0;
                }));
        root = root.then(batchNode);
        // /dalvitor continuous：切换持续研究开关。
        LiteralArgumentBuilder<CommandSourceStack> continuousNode = Commands.m_82127_("continuous")
            .executes(ctx -> {
                CommandSourceStack source = ctx.getSource();
                ServerPlayer player = source.m_230896_();
                if (player == null) { source.m_81352_(Msg.playerOnly()); return 0; }
                // toggle returns the new state, so switching continuous mode off yields a command
                // result of 0.
                boolean on = ContinuousMode.toggle(player);
                return on ? 1 : 0;
            });
        root = root.then(continuousNode);
        // gateNode was built earlier but is attached only here; dispatch matches literals by name,
        // so attach order does not change which command runs.
        root = root.then(gateNode);
        // /dalvitor traceinfo：输出解算追踪诊断报告。
        root = root.then(traceInfoNode());
        // Registration runs once per RegisterCommandsEvent, which is fired again whenever the
        // server rebuilds its command tree.
        event.getDispatcher().register(root);
    }

    /** /dalvitor traceinfo：把解算追踪诊断报告发给执行者。 */
    private static LiteralArgumentBuilder<CommandSourceStack> traceInfoNode() {
        // There is no requires clause, so any source, including the console, may run it, and the
        // whole report goes out as a single literal message.
        return Commands.m_82127_("traceinfo").executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            String report = SolveTraceReplay.diagnosticReport();
            src.m_243053_(Msg.literal(report));
            return 1;
        });
    }
}
