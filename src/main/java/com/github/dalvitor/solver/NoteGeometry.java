/*
 * Builds an immutable snapshot of a note before any search. It sorts cells into anchors, fixed
 * aspects, negative cells (tagged FREE or BLOCKED) and blanks, derives a cost-ordered
 * compatibility table over the aspect list, and groups fixed-aspect cells into connected clusters.
 * build rejects empty notes, notes with fewer than two anchors and notes whose anchors already
 * share one cluster, so every NoteGeometry instance has at least two anchor clusters. Searches
 * then query the cached structures and isSafeFromNegative, which checks a placement's six
 * neighbours against the negative cells.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.NoteView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 笔记几何预处理（确定性，无随机）：从 NoteView/CatalogView 抽取不可变结构。
 * 前置检查失败在此返回，未进入搜索。
 */
public final class NoteGeometry {

    /**
     * valid is false exactly when geometry is null, and failure carries the reason; ok pairs a
     * geometry with SolveFailure.none().
     */
    public record BuildResult(boolean valid, NoteGeometry geometry, SolveFailure failure) {
        public static BuildResult ok(NoteGeometry g) { return new BuildResult(true, g, SolveFailure.none()); }
        public static BuildResult invalid(SolveFailure.Code code) { return new BuildResult(false, null, SolveFailure.of(code)); }
        public static BuildResult invalid(SolveFailure f) { return new BuildResult(false, null, f); }
    }

    private final NoteView note;
    private final CatalogView catalog;
    private final Map<HexCoord, CellView> grid;
    /**
     * Holds every ANCHOR cell, including those without an aspect tag.
     */
    private final List<HexCoord> anchors;                // ANCHOR 格
    private final Map<HexCoord, String> fixedAspect;    // ANCHOR/FIXED -> aspectTag
    private final Map<HexCoord, String> negatives;       // 带 aspectTag 的 FREE/BLOCKED 格（用于不破坏检测）
    private final Set<HexCoord> blanks;                  // FREE 待填格
    private final List<Set<HexCoord>> components;        // 牵引网络：ANCHOR/FIXED 上的连通簇
    /**
     * Rows and their entries are indices into the AspectCosts aspect list used by build, not
     * cells, and no row contains its own index.
     */
    public final int[][] compat;                         // compat[i] = 与 i 相关的 j（按 U[j] 升序）

    private NoteGeometry(NoteView note, CatalogView catalog, Map<HexCoord, CellView> grid,
                         List<HexCoord> anchors, Map<HexCoord, String> fixedAspect,
                         Map<HexCoord, String> negatives, Set<HexCoord> blanks,
                         List<Set<HexCoord>> components, int[][] compat) {
        this.note = note; this.catalog = catalog; this.grid = grid; this.anchors = anchors;
        this.fixedAspect = fixedAspect; this.negatives = negatives; this.blanks = blanks;
        this.components = components; this.compat = compat;
    }

    /**
     * 构建并预检。前置失败返回 invalid（未进入搜索）。
     *
     * @param costs 用于兼容表排序（按 U[j] 升序）并剔除代价过高者
     */
    public static BuildResult build(NoteView note, CatalogView catalog, AspectCosts costs) {
        // A null note or an empty cell map fails with NOTE_EMPTY before any other check.
        if (note == null || note.cells().isEmpty()) {
            return BuildResult.invalid(SolveFailure.Code.NOTE_EMPTY);
        }
        Map<HexCoord, CellView> grid = note.cells();
        List<HexCoord> anchors = new ArrayList<>();
        Map<HexCoord, String> fixed = new HashMap<>();
        Map<HexCoord, String> negatives = new HashMap<>();
        Set<HexCoord> blanks = new HashSet<>();
        for (Map.Entry<HexCoord, CellView> e : grid.entrySet()) {
            CellView cell = e.getValue();
            HexCoord h = e.getKey();
            switch (cell.kind()) {
                // ANCHOR cells always count as anchors, but only tagged ones enter the fixed map
                // and thus the clusters.
                case ANCHOR -> {
                    anchors.add(h);
                    if (cell.aspectTag() != null) fixed.put(h, cell.aspectTag());
                }
                case FIXED -> {
                    if (cell.aspectTag() != null) fixed.put(h, cell.aspectTag());
                }
                // Every FREE cell is a blank to fill. A tagged one is also a negative whose
                // neighbours must avoid related aspects.
                case FREE -> {
                    blanks.add(h);
                    if (cell.aspectTag() != null) negatives.put(h, cell.aspectTag());
                }
                case BLOCKED -> {
                    if (cell.aspectTag() != null) negatives.put(h, cell.aspectTag());
                }
            }
        }
        // Zero or one anchor leaves nothing to connect, so the result is ANCHORS_INSUFFICIENT.
        if (anchors.size() <= 1) {
            return BuildResult.invalid(SolveFailure.Code.ANCHORS_INSUFFICIENT);
        }
        // 兼容表：按 U[j] 升序
        int[][] compat = buildCompatibility(costs, catalog);
        // 已连通检测：纯牵引网络（ANCHOR/FIXED），不含负面格
        List<Set<HexCoord>> comps = buildComponents(fixed, catalog);
        // Counts clusters holding at least one anchor. With at most one such cluster the note
        // counts as already connected and no geometry is produced.
        long anchorComps = comps.stream()
                .filter(c -> c.stream().anyMatch(anchors::contains)).count();
        if (anchorComps <= 1) {
            return BuildResult.invalid(SolveFailure.Code.ALREADY_CONNECTED);
        }
        NoteGeometry g = new NoteGeometry(note, catalog, grid, anchors, fixed, negatives, blanks,
                comps, compat);
        return BuildResult.ok(g);
    }

    /** 兼容表：compat[i] 为与 i 相关且代价低于 5E11 的 j 集合，按 U[j] 升序。 */
    private static int[][] buildCompatibility(AspectCosts costs, CatalogView catalog) {
        List<Aspect> aspects = costs.aspects();
        double[] cost = costs.unitCosts();
        int n = aspects.size();
        int[][] result = new int[n][];
        for (int i = 0; i < n; i++) {
            List<Integer> list = new ArrayList<>();
            String tagI = aspects.get(i).tag();
            for (int j = 0; j < n; j++) {
                // Aspects with unit cost at or above 5E11 are left out of every row, as is the
                // aspect itself.
                if (i == j || cost[j] >= 5E11) continue;
                String tagJ = aspects.get(j).tag();
                if (catalog.areRelatedByTag(tagI, tagJ)) list.add(j);
            }
            // List.sort is stable, so equal costs keep ascending index order: for costs [3.0, 1.0,
            // 3.0] with all three related, the row is [1, 0, 2].
            list.sort(Comparator.comparingDouble(j -> cost[j]));
            result[i] = list.stream().mapToInt(Integer::intValue).toArray();
        }
        return result;
    }

    /** 纯牵引网络连通簇：以 ANCHOR/FIXED aspect 按兼容边做连通。 */
    private static List<Set<HexCoord>> buildComponents(Map<HexCoord, String> fixed, CatalogView catalog) {
        Map<HexCoord, Integer> compOf = new HashMap<>();
        List<Set<HexCoord>> comps = new ArrayList<>();
        for (HexCoord h : fixed.keySet()) {
            if (compOf.containsKey(h)) continue;
            int ci = comps.size();
            Set<HexCoord> comp = new HashSet<>();
            ArrayDeque<HexCoord> q = new ArrayDeque<>();
            q.add(h);
            // A cell is marked in compOf when enqueued, not when dequeued, so it enters the queue
            // once even if several neighbours reach it.
            compOf.put(h, ci);
            while (!q.isEmpty()) {
                HexCoord cur = q.removeFirst();
                comp.add(cur);
                String ca = fixed.get(cur);
                for (int d = 0; d < 6; d++) {
                    HexCoord nb = cur.neighbor(d);
                    String cb = fixed.get(nb);
                    // Only neighbours that are themselves tagged ANCHOR or FIXED cells count; FREE
                    // and BLOCKED cells never join or bridge clusters.
                    if (cb == null || compOf.containsKey(nb)) continue;
                    // Adjacency alone is not enough: two neighbouring fixed cells join only when
                    // the catalog relates their tags.
                    if (catalog.areRelatedByTag(ca, cb)) {
                        compOf.put(nb, ci);
                        q.addLast(nb);
                    }
                }
            }
            comps.add(comp);
        }
        return comps;
    }

    // ---- 访问器 ----
    public NoteView note() { return note; }
    public CatalogView catalog() { return catalog; }
    public Map<HexCoord, CellView> grid() { return grid; }
    public List<HexCoord> anchors() { return anchors; }
    public Map<HexCoord, String> fixedAspect() { return fixedAspect; }
    public Set<HexCoord> blanks() { return blanks; }
    public Map<HexCoord, String> negativeAspect() { return negatives; }

    /** 该格放 tag 是否避开全部负面格（邻域无与之相关的负面格）。 */
    public boolean isSafeFromNegative(HexCoord h, String tag) {
        // A null tag is treated as safe. Only the six neighbours are checked, not h itself: a tag
        // next to a BLOCKED cell whose tag the catalog relates to it gives false.
        if (tag == null) return true;
        for (int d = 0; d < 6; d++) {
            String neg = negatives.get(h.neighbor(d));
            if (neg != null && catalog.areRelatedByTag(tag, neg)) return false;
        }
        return true;
    }

    /** 牵引网络连通簇（ANCHOR/FIXED；不含负面格）。 */
    public List<Set<HexCoord>> components() { return components; }

    /** 含锚连通块数（牵引网络）。 */
    public int anchorComponentCount() {
        // Recomputes the count build checked, so for any geometry from build it is at least two.
        int n = 0;
        for (Set<HexCoord> c : components) if (c.stream().anyMatch(anchors::contains)) n++;
        return n;
    }

    /** 该簇是否含锚（牵引网络） */
    public boolean isAnchorComponent(Set<HexCoord> comp) {
        for (HexCoord a : anchors) if (comp.contains(a)) return true;
        return false;
    }
}
