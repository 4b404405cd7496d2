/*
 * Assembles a client advice packet from a solver diagnosis, a preflight report and a failure code,
 * or from board statistics plus a mode recommendation. build appends lines in a fixed order:
 * preflight reasons, diagnosis findings, one shortfall line, up to four routes, then bridge
 * aspects. It returns null when none were added, and only otherwise picks a headline and a
 * fallback action. Any input to build may be null, and each section is skipped when its source is
 * absent.
 */
package com.github.dalvitor.service;

import com.github.dalvitor.network.SolveAdvicePacket;
import com.github.dalvitor.solver.AspectRouteAdvisor;
import com.github.dalvitor.solver.ModeRecommender;
import com.github.dalvitor.solver.NoteStats;
import com.github.dalvitor.solver.PreFlightCheck;
import com.github.dalvitor.solver.SolveFailure;
import com.github.dalvitor.solver.SolverDiagnostics;

import java.util.ArrayList;
import java.util.List;

/**
 * 把求解诊断（{@link SolverDiagnostics.Diagnosis}）+ 预检报告（{@link PreFlightCheck}）
 * 转成一张可交付给客户端的 {@link SolveAdvicePacket}。
 *
 * <p>纯数据拼装；只组合已有模块的只读结果，不加新算法。无可取信息
 * （没有任何建议行）时返回 {@code null}，由调用方决定是否发包。
 */
public final class AdviceBuilder {

    /** 路径行过多会刷屏，截断上限。 */
    private static final int MAX_ROUTES = 4;

    private AdviceBuilder() {}

    /**
     * @param failure 求解失败原因（{@link SolveFailure}）；用于挑一条兜底「下一步」。
     *                可为 {@code null}。
     * @return 建议包；若没有任何预检原因、诊断、路径或桥接信息则 {@code null}
     */
    public static SolveAdvicePacket build(SolverDiagnostics.Diagnosis diagnosis,
                                          PreFlightCheck.Report pre,
                                          SolveFailure.Code failure) {
        List<SolveAdvicePacket.Line> lines = new ArrayList<>();

        // ---- 头行 ----
        String headlineKey = "dalvitor.advice.headline.generic";
        String headlineArg = "";
        if (pre != null && pre.blocked()) {
            headlineKey = switch (pre.verdict()) {
                case BLOCKED -> "dalvitor.advice.headline.blocked";
                default      -> "dalvitor.advice.headline.generic";
            };
            headlineArg = failure == null ? "" : failure.name();
        }

        // ---- 预检原因 ----
        if (pre != null) {
            for (String reason : pre.reasons()) {
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.INFO, reason, ""));
            }
        }

        // ---- 诊断发现（跳过与预检重复的 span 报错）----
        if (diagnosis != null) {
            for (SolverDiagnostics.Finding f : diagnosis.displayable()) {
                // 预检已给出更详尽的禁卡提示时，避免重复一条「单卡全图装不下」
                if (f.code().equals("span_exceeds_blanks")
                        && pre != null && pre.blocked()) continue;
                // The detail text is passed only when the finding declares arguments, so a
                // zero-argument key never receives extra text.
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.INFO,
                        f.langKey(),
                        f.argCount() > 0 ? f.detail() : ""));
            }
        }

        // ---- 路径推荐 ----
        // 无法引申的合成目标：单独一行列出「真正缺的原初面」；否则显示顶层缺口；
        // 再给最多 MAX_ROUTES 行调桥/合成路径建议。
        if (pre != null && pre.analysis() != null) {
            AspectRouteAdvisor.Analysis analysis = pre.analysis();
            // Leaf shortfall takes priority: when it is non-empty the top-level gaps are not
            // listed, so at most one MISSING line is added.
            if (!analysis.leafShortfall().isEmpty()) {
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.MISSING,
                        "dalvitor.advice.missing_primal",
                        analysis.describeShortfall()));
            } else if (!analysis.gaps().isEmpty()) {
                // 拼不成某些上位 aspect → 列出这些缺口
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.MISSING,
                        "dalvitor.advice.missing_top",
                        analysis.describeTopLevel()));
            }
            int shown = 0;
            for (AspectRouteAdvisor.Route r : analysis.routes()) {
                // Because of the post-increment, routes are added while shown is 0..3. With five
                // routes, the fifth sees shown equal to 4 and ends the loop, giving four ROUTE
                // lines.
                if (shown++ >= MAX_ROUTES) break;
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.ROUTE,
                        "dalvitor.advice.route",
                        r.describe()));
            }
        }

        // ---- 桥接 aspect ----
        // 把候选桥接 aspect 列出供玩家扩展研究；displayable 中已有 bridge_available 时不重复，
        // 否则以 ROUTE 行呈现桥接名。
        if (diagnosis != null && diagnosis.bridges() != null && !diagnosis.bridges().isEmpty()) {
            boolean already = diagnosis.displayable().stream().anyMatch(
                    f -> f.code().equals("bridge_available"));
            if (!already) {
                // Names are joined with comma and space, so bridges a and b give "a, b".
                lines.add(new SolveAdvicePacket.Line(
                        SolveAdvicePacket.Kind.ROUTE,
                        "dalvitor.diag.bridge_available",
                        String.join(", ", diagnosis.bridges())));
            }
        }

        // A headline alone is not enough: with no lines the caller gets null and the action is
        // never computed.
        if (lines.isEmpty()) return null;

        // ---- action：一条兜底「下一步」建议 ----
        String actionKey = "dalvitor.advice.action.retry";
        // A blocked preflight decides the action from its advice key, even over the failure code;
        // a blocked report with an unrecognised advice yields retry although failure is TIMEOUT.
        // Otherwise TIMEOUT and EXPANSION_LIMIT suggest a higher tier, INSUFFICIENT_ASPECTS
        // suggests missing primals, and anything else, including null, falls back to retry.
        if (pre != null && pre.blocked()) {
            actionKey = switch (pre.advice()) {
                case "dalvitor.preflight.advice_anchors"        -> "dalvitor.advice.action.anchors";
                case "dalvitor.preflight.advice_already_linked" -> "dalvitor.advice.action.already_linked";
                case "dalvitor.preflight.advice_span"           -> "dalvitor.advice.action.span";
                case "dalvitor.preflight.advice_missing_primal" -> "dalvitor.advice.action.missing_primal";
                default -> "dalvitor.advice.action.retry";
            };
        } else if (failure == SolveFailure.Code.TIMEOUT
                || failure == SolveFailure.Code.EXPANSION_LIMIT) {
            actionKey = "dalvitor.advice.action.higher_tier";
        } else if (failure == SolveFailure.Code.INSUFFICIENT_ASPECTS) {
            actionKey = "dalvitor.advice.action.missing_primal";
        }

        return SolveAdvicePacket.of(headlineKey, headlineArg, actionKey, lines);
    }

    /**
     * 构造「模式推荐」建议包：一行棋盘统计（锚点/空格/连通块）+ 推荐理由各一行。
     * 只读取已有数据，不跑搜索。任一参数为 {@code null} 时返回 {@code null}。
     */
    public static SolveAdvicePacket buildModeAdvice(NoteStats.Board board,
                                                     ModeRecommender.Recommendation rec) {
        if (board == null || rec == null) return null;
        List<SolveAdvicePacket.Line> lines = new ArrayList<>();
        // Board statistics are packed as anchors/blanks/components in one argument, so 3 anchors,
        // 12 blanks and 2 components give "3/12/2".
        lines.add(new SolveAdvicePacket.Line(SolveAdvicePacket.Kind.INFO,
                "dalvitor.advice.board_stats",
                board.anchors() + "/" + board.blanks() + "/" + board.components()));
        for (String reasonKey : rec.reasons()) {
            lines.add(new SolveAdvicePacket.Line(SolveAdvicePacket.Kind.INFO, reasonKey, ""));
        }
        return SolveAdvicePacket.of("dalvitor.advice.headline.mode", "",
                "dalvitor.advice.action.mode", lines);
    }
}
