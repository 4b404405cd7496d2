/*
 * Turns a failed solve into an ordered list of findings for display. diagnose handles a null or
 * invalid context with a single finding and returns at once. Otherwise it records board counts,
 * the widest gap between anchor groups, any bridge tags linking the two farthest groups, and
 * advice tied to the failure code. Both helpers rebuild the anchor component list from the
 * geometry and compare every pair with HexDistance.setToSet. Diagnosis filters out INFO findings
 * for display and summary.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一次失败求解的结构化诊断结果。
 */
public final class SolverDiagnostics {
    private SolverDiagnostics() {}

    /** 发现项严重度。INFO 不可执行，displayable() 会将其滤除。 */
    public enum Severity { INFO, ACTIONABLE, BROKEN }

    /**
     * 发现项代号（每条对应本地化语言键 dalvitor.diag.&lt;id&gt;）。
     * id() 即语言键的 &lt;id&gt; 后缀。
     */
    public enum FindingCode {
        /**
         * Each id serves both as Finding.code and as the language key suffix; ALL_FINDING_CODES
         * lists the ids by hand, so a new constant is missing there unless added.
         */
        NOTE_EMPTY("note_empty"),
        ONE_ANCHOR("one_anchor"),
        ALREADY_CONNECTED("already_connected"),
        CONTEXT_INVALID("context_invalid"),
        BOARD_SIZE("board_size"),
        SPAN("span"),
        SPAN_EXCEEDS_BLANKS("span_exceeds_blanks"),
        BRIDGE_AVAILABLE("bridge_available"),
        NO_BRIDGE("no_bridge"),
        TRY_HIGHER_TIER("try_higher_tier"),
        MISSING_ASPECTS("missing_aspects");

        private final String id;
        FindingCode(String id) { this.id = id; }
        /** 代号 id，即语言键后缀。 */
        public String id() { return id; }
        /**
         * Builds the same key form that Finding.langKey builds from the stored code string.
         */
        public String langKey() { return "dalvitor.diag." + id; }
    }

    /** 全部发现代号 id。 */
    public static final List<String> ALL_FINDING_CODES = List.of(
        FindingCode.NOTE_EMPTY.id(), FindingCode.ONE_ANCHOR.id(), FindingCode.ALREADY_CONNECTED.id(),
        FindingCode.CONTEXT_INVALID.id(), FindingCode.BOARD_SIZE.id(), FindingCode.SPAN.id(),
        FindingCode.SPAN_EXCEEDS_BLANKS.id(), FindingCode.BRIDGE_AVAILABLE.id(),
        FindingCode.NO_BRIDGE.id(), FindingCode.TRY_HIGHER_TIER.id(),
        FindingCode.MISSING_ASPECTS.id());

    /**
     * 单条发现：严重度 + 代号 + 附带参数 detail。
     */
    public record Finding(Severity severity, String code, String detail) {
        /**
         * The factories store code.id() rather than the enum, so Finding.code is the plain string
         * that summary prints and langKey appends.
         */
        public static Finding info(FindingCode code, String detail) { return new Finding(Severity.INFO, code.id(), detail); }
        public static Finding actionable(FindingCode code, String detail) { return new Finding(Severity.ACTIONABLE, code.id(), detail); }
        public static Finding broken(FindingCode code, String detail) { return new Finding(Severity.BROKEN, code.id(), detail); }
        /** 本地化语言键。 */
        public String langKey() { return "dalvitor.diag." + code; }
        /** 0 或 1（detail 非空则为 1）。 */
        public int argCount() { return detail != null && !detail.isEmpty() ? 1 : 0; }
    }

    /**
     * 一次诊断的产物：失败分类 code + 有序 findings。
     * span 即锚连通块间最大跨度；bridges 是可用的桥接 tag。
     * 便利方法见下：hasActionable / displayable / summary。
     */
    public record Diagnosis(SolveFailure.Code code, List<Finding> findings, int span, List<String> bridges) {
        /**
         * Placeholder with a null code and span -1, the same value maxSpanBetweenAnchorComponents
         * gives when there are fewer than two anchor components.
         */
        static Diagnosis empty() { return new Diagnosis(null, List.of(), -1, List.of()); }

        /** 是否含可执行（ACTIONABLE 或 BROKEN）建议。 */
        public boolean hasActionable() {
            return findings.stream().anyMatch(f -> f.severity() != Severity.INFO);
        }

        /** 可展示项（去 INFO）。 */
        public List<Finding> displayable() {
            return findings.stream().filter(f -> f.severity() != Severity.INFO).toList();
        }

        /** 单行纯文本摘要：去 INFO 后按 "; " 拼接代号及其 detail。 */
        public String summary() {
            StringBuilder sb = new StringBuilder();
            for (Finding f : displayable()) {
                // The separator goes only between items, so a single finding yields e.g.
                // "span_exceeds_blanks(7 > 5)" with no trailing "; ".
                if (sb.length() > 0) sb.append("; ");
                sb.append(f.code());
                if (f.detail() != null && !f.detail().isEmpty()) sb.append('(').append(f.detail()).append(')');
            }
            return sb.toString();
        }
    }

    /** 对求解上下文与结构化失败做诊断。空安全。 */
    public static Diagnosis diagnose(SolverContext ctx, SolveFailure failure) {
        List<Finding> findings = new ArrayList<>();
        // A null failure counts as INVALID_CONTEXT, so a valid context with no failure still gets
        // board, span and bridge findings but no failure-specific one.
        SolveFailure.Code code = (failure == null) ? SolveFailure.Code.INVALID_CONTEXT : failure.code();

        // 上下文无效：NOTE_EMPTY 为 BROKEN，ONE_ANCHOR 与 ALREADY_CONNECTED 仅 INFO，其余归为 CONTEXT_INVALID。
        // 此分支可能 ctx==null；下方直接解引 ctx 的代码必经 ctx!=null。
        if (ctx == null || !ctx.valid()) {
            Finding f;
            switch (code) {
                case NOTE_EMPTY -> f = Finding.broken(FindingCode.NOTE_EMPTY, "");
                case ANCHORS_INSUFFICIENT -> f = Finding.info(FindingCode.ONE_ANCHOR, "");
                case ALREADY_CONNECTED -> f = Finding.info(FindingCode.ALREADY_CONNECTED, "");
                // Any other code becomes CONTEXT_INVALID, with the code's string form as detail so
                // the cause stays visible in summary.
                default -> f = Finding.broken(FindingCode.CONTEXT_INVALID, String.valueOf(code));
            }
            findings.add(f);
            // Returns early with span -1 and no bridges, because the geometry is never read for an
            // invalid context.
            return new Diagnosis(code, List.copyOf(findings), -1, List.of());
        }

        NoteGeometry g = ctx.geometry();
        AspectCosts costs = ctx.costs();
        CatalogView catalog = costs.catalog();
        KnowledgeView knowledge = costs.knowledge();

        int anchors = g.anchors().size();
        int blanks = g.blanks().size();
        int components = g.anchorComponentCount();
        // Packs three counts as "anchors/blanks/components", e.g. 4 anchors, 10 blanks and 2
        // components give "4/10/2".
        findings.add(Finding.info(FindingCode.BOARD_SIZE, (anchors + "/" + blanks + "/" + components)));

        int span = maxSpanBetweenAnchorComponents(g);
        // A span of 0 or less, including -1 for fewer than two anchor components, adds no span
        // finding.
        if (span > 0) {
            // The threshold is blanks + 1: span 7 with 5 blanks gives 7 > 6, an actionable "7 >
            // 5"; span 6 with 5 blanks stays INFO.
            if (span > blanks + 1) {
                findings.add(Finding.actionable(FindingCode.SPAN_EXCEEDS_BLANKS, (span + " > " + blanks)));
            } else {
                findings.add(Finding.info(FindingCode.SPAN, String.valueOf(span)));
            }
        }

        // 桥接诊断：在最远两块之间查找既关联 A 又关联 B 且可获得的 tag（最多 5 个）。
        List<String> bridges = findBridgeAspects(g, costs, knowledge, catalog);
        if (!bridges.isEmpty()) {
            // Lists at most five tags, comma-separated, in the order they were found.
            findings.add(Finding.actionable(FindingCode.BRIDGE_AVAILABLE, String.join(", ", bridges)));
        } else if (code == SolveFailure.Code.NO_PATH) {
            // 无路径且找不到任何桥接 tag。
            findings.add(Finding.actionable(FindingCode.NO_BRIDGE, ""));
        }

        // 超时或扩展上限时建议更高档位；缺少要素时附带缺失详情。
        switch (code) {
            // Only these two codes suggest a higher tier; every other code except
            // INSUFFICIENT_ASPECTS adds nothing here.
            case TIMEOUT, EXPANSION_LIMIT -> findings.add(Finding.actionable(FindingCode.TRY_HIGHER_TIER, ""));
            case INSUFFICIENT_ASPECTS -> findings.add(Finding.actionable(FindingCode.MISSING_ASPECTS,
                (failure == null ? "" : failure.detail())));
            default -> {
            }
        }

        // The bridge list is already immutable, since findBridgeAspects returns List.of() or
        // List.copyOf.
        return new Diagnosis(code, List.copyOf(findings), span, bridges);
    }

    /** 任意两个锚连通块间的最大六角距离；锚连通块少于两个时返回 -1。 */
    public static int maxSpanBetweenAnchorComponents(NoteGeometry g) {
        List<Set<HexCoord>> anchorComps = new ArrayList<>();
        for (Set<HexCoord> c : g.components()) {
            if (g.isAnchorComponent(c)) anchorComps.add(c);
        }
        // With zero or one anchor component there is no pair to measure.
        if (anchorComps.size() < 2) return -1;
        // Because max starts at 0, the result with two or more components is never negative.
        int max = 0;
        for (int i = 0; i < anchorComps.size(); i++) {
            for (int j = i + 1; j < anchorComps.size(); j++) {
                // Each pair is compared once, since j starts past i; three components give three
                // distances.
                max = Math.max(max, HexDistance.setToSet(anchorComps.get(i), anchorComps.get(j)));
            }
        }
        return max;
    }

    /** 在最远的锚连通块 A、B 间查找既关联 A 又关联 B、且池中有量或可合成的 tag（最多 5 个）。 */
    public static List<String> findBridgeAspects(NoteGeometry g, AspectCosts costs,
                                                 KnowledgeView knowledge, CatalogView catalog) {
        // 先挑出距离最远的一对锚连通块，再判断桥接。
        List<Set<HexCoord>> anchorComps = new ArrayList<>();
        for (Set<HexCoord> c : g.components()) {
            if (g.isAnchorComponent(c)) anchorComps.add(c);
        }
        if (anchorComps.size() < 2) return List.of();
        // Starts from the first pair, but best = -1 lets the first distance replace it; the strict
        // > keeps the earliest pair on ties.
        Set<HexCoord> a = anchorComps.get(0), b = anchorComps.get(1);
        int best = -1;
        for (int i = 0; i < anchorComps.size(); i++) {
            for (int j = i + 1; j < anchorComps.size(); j++) {
                int d = HexDistance.setToSet(anchorComps.get(i), anchorComps.get(j));
                if (d > best) {
                    best = d;
                    a = anchorComps.get(i);
                    b = anchorComps.get(j);
                }
            }
        }
        Set<String> aspectsA = new LinkedHashSet<>();
        Set<String> aspectsB = new LinkedHashSet<>();
        // Collects the fixed aspect tags on each group's cells and skips cells without one;
        // LinkedHashSet keeps first-seen order.
        for (HexCoord h : a) {
            String t = g.fixedAspect().get(h);
            if (t != null) aspectsA.add(t);
        }
        for (HexCoord h : b) {
            String t = g.fixedAspect().get(h);
            if (t != null) aspectsB.add(t);
        }
        // A group with no fixed tags has nothing a bridge could relate to.
        if (aspectsA.isEmpty() || aspectsB.isEmpty()) return List.of();
        List<String> bridges = new ArrayList<>();
        // Candidates are scanned in costs.aspects() order, so the first five that pass are the
        // ones reported.
        for (Aspect asp : costs.aspects()) {
            String tag = asp.tag();
            if (aspectsA.contains(tag) || aspectsB.contains(tag)) continue; // bridge must be a new aspect
            // A candidate must be related to at least one tag on each side.
            if (!linksAny(catalog, tag, aspectsA) || !linksAny(catalog, tag, aspectsB)) continue;
            int pool = safePool(knowledge, asp);
            if (pool <= 0 && !asp.canSynthesize()) continue; // not obtainable
            bridges.add(tag);
            if (bridges.size() >= 5) break;
        }
        return List.copyOf(bridges);
    }

    private static boolean linksAny(CatalogView catalog, String tag, Set<String> others) {
        for (String o : others) {
            // A catalog error for one pair counts as unrelated, and the loop moves on to the next
            // tag.
            try { if (catalog.areRelatedByTag(tag, o)) return true; } catch (RuntimeException ignored) { }
        }
        return false;
    }

    private static int safePool(KnowledgeView knowledge, Aspect asp) {
        // A lookup error reads as an empty pool, which still lets synthesizable aspects through.
        try { return knowledge.pool(asp); } catch (RuntimeException e) { return 0; }
    }
}
