/*
 * Summarises a note's layout without building a NoteGeometry. It counts cells by kind and measures
 * how tagged ANCHOR and FIXED cells cluster, using a union-find over six-neighbour links whose
 * tags the catalog relates. countComponents and aspectGroups share find, union and the
 * exception-tolerant related check, so unknown or failing compatibility leaves cells in separate
 * clusters. Null or empty input yields zero counts or an empty list instead of an error.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.CellView;
import com.github.dalvitor.solver.domain.HexCoord;
import com.github.dalvitor.solver.domain.NoteView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 笔记统计：解算器内部的统计来源（领域计算）。
 *
 * <p>给出锚数/空格数/固定格数/阻塞格数/块数。块数=锚与 FIXED 格 aspect 的连通块数。</p>
 */
public final class NoteStats {

    private NoteStats() {}

    /** 给定笔记的结构统计（锚/空格/固定格/阻塞格/块）。 */
    public record Board(int anchors, int blanks, int fixedCells, int blockedCells, int components) {

        /** 规模≈锚数×空格数（空格数至少按 1 计）。 */
        public int size() { return anchors * Math.max(1, blanks); }

        /** 原样返回传入的含锚连通块数。 */
        public int anchorComponents(int anchorComponentCount) { return anchorComponentCount; }
    }

    /** 空笔记（全零）。 */
    public static final Board EMPTY = new Board(0, 0, 0, 0, 0);

    /** 据笔记单格图算统计；空笔记=零。 */
    public static Board of(NoteView note, CatalogView catalog) {
        // A null note and a null or empty cell map all return the shared all-zero EMPTY board.
        if (note == null || note.cells() == null || note.cells().isEmpty()) return EMPTY;
        int anchors = 0, blanks = 0, fixed = 0, blocked = 0;
        Map<HexCoord, String> aspectAt = new HashMap<>();
        for (Map.Entry<HexCoord, CellView> e : note.cells().entrySet()) {
            CellView cell = e.getValue();
            // Null cell entries are skipped and counted under no kind.
            if (cell == null) continue;
            switch (cell.kind()) {
                case ANCHOR -> {
                    anchors++;
                    if (cell.aspectTag() != null) aspectAt.put(e.getKey(), cell.aspectTag());
                }
                case FIXED -> {
                    fixed++;
                    if (cell.aspectTag() != null) aspectAt.put(e.getKey(), cell.aspectTag());
                }
                // FREE and BLOCKED cells are counted whatever their tag and never feed the
                // component count.
                case FREE -> blanks++;
                case BLOCKED -> blocked++;
            }
        }
        int components = countComponents(aspectAt, catalog);
        return new Board(anchors, blanks, fixed, blocked, components);
    }

    /** aspect 格连通块数（六邻格 + 兼容相连）；兼容性未知则每格各成一块。 */
    public static int countComponents(Map<HexCoord, String> aspectAt, CatalogView catalog) {
        if (aspectAt == null || aspectAt.isEmpty()) return 0;
        Map<HexCoord, HexCoord> parent = new HashMap<>();
        // Each tagged cell starts as its own root. Every related neighbour pair is then merged,
        // and the answer is the number of distinct roots: related neighbours A and B plus an
        // isolated C give 2.
        for (HexCoord h : aspectAt.keySet()) parent.put(h, h);
        for (Map.Entry<HexCoord, String> e : aspectAt.entrySet()) {
            HexCoord cur = e.getKey();
            String curAspect = e.getValue();
            for (int d = 0; d < 6; d++) {
                HexCoord nb = cur.neighbor(d);
                String nbAspect = aspectAt.get(nb);
                if (nbAspect == null) continue;
                // Each pair is seen from both sides, and a union on an already merged pair changes
                // nothing.
                if (related(catalog, curAspect, nbAspect)) union(parent, cur, nb);
            }
        }
        Set<HexCoord> roots = new HashSet<>();
        for (HexCoord h : parent.keySet()) roots.add(find(parent, h));
        return roots.size();
    }

    private static boolean related(CatalogView catalog, String a, String b) {
        // A missing catalog, a null tag or a RuntimeException from the catalog all count as
        // unrelated, which leaves one block per cell.
        if (catalog == null || a == null || b == null) return false;
        try {
            return catalog.areRelatedByTag(a, b);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static HexCoord find(Map<HexCoord, HexCoord> parent, HexCoord h) {
        HexCoord p = parent.get(h);
        // A cell with no parent entry, or that is its own parent, is a root. Otherwise the
        // recursion finds the root and points h straight at it, shortening later lookups.
        if (p == null || p.equals(h)) return h;
        HexCoord root = find(parent, p);
        parent.put(h, root);
        return root;
    }

    private static void union(Map<HexCoord, HexCoord> parent, HexCoord a, HexCoord b) {
        HexCoord ra = find(parent, a), rb = find(parent, b);
        // Hangs a's root under b's root without rank balancing; find's path shortening keeps later
        // lookups short.
        if (!ra.equals(rb)) parent.put(ra, rb);
    }

    /** 锚/FIXED aspect 按“同簇”分组。 */
    public static List<List<String>> aspectGroups(NoteView note, CatalogView catalog) {
        List<List<String>> groups = new ArrayList<>();
        // A null note or cell map returns an empty mutable list, and an empty map also yields no
        // groups.
        if (note == null || note.cells() == null) return groups;
        Map<HexCoord, String> aspectAt = new HashMap<>();
        for (Map.Entry<HexCoord, CellView> e : note.cells().entrySet()) {
            CellView c = e.getValue();
            if (c != null && (c.kind() == CellView.Kind.ANCHOR || c.kind() == CellView.Kind.FIXED)
                    && c.aspectTag() != null) {
                aspectAt.put(e.getKey(), c.aspectTag());
            }
        }
        Map<HexCoord, HexCoord> parent = new HashMap<>();
        for (HexCoord h : aspectAt.keySet()) parent.put(h, h);
        for (Map.Entry<HexCoord, String> e : aspectAt.entrySet()) {
            for (int d = 0; d < 6; d++) {
                HexCoord nb = e.getKey().neighbor(d);
                String nbAspect = aspectAt.get(nb);
                if (nbAspect == null) continue;
                if (related(catalog, e.getValue(), nbAspect)) union(parent, e.getKey(), nb);
            }
        }
        Map<HexCoord, List<String>> byRoot = new HashMap<>();
        for (Map.Entry<HexCoord, String> e : aspectAt.entrySet()) {
            // Groups are keyed by cluster root, so each inner list holds one cluster's tags with
            // repeats kept, and the groups come in HashMap's unspecified order.
            byRoot.computeIfAbsent(find(parent, e.getKey()), k -> new ArrayList<>()).add(e.getValue());
        }
        // Each group is stored as an unmodifiable copy.
        for (List<String> g : byRoot.values()) groups.add(List.copyOf(g));
        return groups;
    }
}
