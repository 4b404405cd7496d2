/*
 * Works out where each required aspect tag would come from when a solution is placed: drawn from
 * stock, synthesized, or missing as an unsynthesizable primal. `of` sends each required tag
 * through the recursive `charge`, which first draws on stock and then splits any shortfall down
 * into the tag's components. Counts build up in a shared per-tag bucket and a shared shortfall
 * map, so stock drawn for one tag is not drawn again for another. The finished bill also carries
 * the given combine and place step counts.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 计算解方案的资源开销账单。
 *
 * <p>核心区分:
 * <ul>
 *   <li>{@code fromStock} — 从现有库存扣除的数量;</li>
 *   <li>{@code synthesized} — 需合成产出的数量, 组分递归拆分;</li>
 *   <li>{@code fromPrimal} — 不可合成且库存不足的缺口数量。</li>
 * </ul>
 */
public final class CostAnalyzer {

    private CostAnalyzer() {
    }

    /** 单个方位标签的来源拆分。 */
    public record AspectCost(String tag, int fromStock, int synthesized, int fromPrimal) {
        public int total() {
            return fromStock + synthesized + fromPrimal;
        }

        /** 是否需要合成。 */
        public boolean needsInk() {
            return synthesized > 0;
        }
    }

    /** 整盘解的开销账单。 */
    public record Bill(
            List<AspectCost> aspects,
            int combineSteps,
            /** 放置步骤数。 */
            int placeSteps,
            /** 缺货明细：tag → 缺口数；为空表示全部够用。 */
            Map<String, Integer> insufficient
    ) {

        /** 种类数：用了几种不同的方位。 */
        public int distinctAspects() {
            return aspects.size();
        }

        /** 所需现成 + 合成 + primal 总数。 */
        public int totalAspects() {
            int n = 0;
            for (AspectCost c : aspects) {
                n += c.total();
            }
            return n;
        }

        /** 合成步骤数。 */
        public int totalCombines() {
            return combineSteps;
        }

        /** 需要合成才能取得的种类数。 */
        public int kindsNeedingInk() {
            int n = 0;
            for (AspectCost c : aspects) {
                if (c.needsInk()) {
                    n++;
                }
            }
            return n;
        }

        /**
         * 综合评分：方位总数 + 0.5 × 合成步骤数。放置数不计入此处。
         */
        public double score() {
            // For example, 5 aspects in total and 4 combine steps give 5 + 0.5 × 4 = 7.0.
            return totalAspects() + 0.5 * combineSteps;
        }

        public boolean hasInsufficient() {
            return insufficient != null && !insufficient.isEmpty();
        }
    }

    /**
     * 由「最终落点标签清单」算账单。
     *
     * @param requiredTagToCount 要落进格子的方块数（标签→数量）。
     * @param placeSteps         放置步骤数, 原样记入账单。
     */
    public static Bill of(
            Map<String, Integer> requiredTagToCount,
            CatalogView catalog,
            KnowledgeView knowledge,
            int combineSteps,
            int placeSteps
    ) {
        // 标签 → [fromStock, synthesized, fromPrimal] (按标签排序)
        Map<String, int[]> split = new TreeMap<>();
        Map<String, Integer> insufficient = new LinkedHashMap<>();

        for (Map.Entry<String, Integer> e : requiredTagToCount.entrySet()) {
            // Entries with a null tag or a null, zero or negative count are skipped rather than
            // charged.
            if (e.getKey() == null || e.getValue() == null || e.getValue() <= 0) {
                continue;
            }
            // Every top-level tag gets a fresh cycle-guard set. The split and shortfall maps are
            // shared across all tags, so later tags see the stock already used by earlier ones.
            charge(split, insufficient, e.getKey(), e.getValue(), catalog, knowledge, new HashSet<>());
        }

        List<AspectCost> out = new ArrayList<>();
        for (Map.Entry<String, int[]> e : split.entrySet()) {
            int[] s = e.getValue();
            out.add(new AspectCost(e.getKey(), s[0], s[1], s[2]));
        }
        // The TreeMap yields the costs sorted by tag. When nothing is short, the bill gets an
        // empty map.
        return new Bill(List.copyOf(out), combineSteps, placeSteps,
                insufficient.isEmpty() ? Map.of() : Map.copyOf(insufficient));
    }

    /** 递归拆分单个方位的消耗：现成优先 → 合成递归 → 不可合成则算 primal。 */
    private static void charge(
            Map<String, int[]> split,
            Map<String, Integer> insufficient,
            String tag,
            int count,
            CatalogView catalog,
            KnowledgeView knowledge,
            Set<String> visiting
    ) {
        if (count <= 0) {
            return;
        }
        // Each bucket holds three counts: index 0 is stock used, 1 is synthesized, 2 is primal.
        int[] bucket = split.computeIfAbsent(tag, t -> new int[3]);

        // Stock already charged to this tag by an earlier call is not drawn again.
        int have = Math.max(0, safePool(knowledge, tag, catalog) - bucket[0]);
        // For example, needing 3 of a tag with a pool of 1 and nothing charged yet gives use 1 and
        // deficit 2.
        int use = Math.min(have, count);
        bucket[0] += use;
        int deficit = count - use;
        if (deficit <= 0) {
            return;
        }

        // An unknown tag adds only to the shortfall map. Its bucket stays at zero beyond any stock
        // already counted.
        Aspect a = catalog.find(tag).orElse(null);
        if (a == null) {
            insufficient.merge(tag, deficit, Integer::sum);
            return;
        }
        if (!a.canSynthesize()) {
            // primal 缺货：计入 primal 类，并记缺口。
            bucket[2] += deficit;
            insufficient.merge(tag, deficit, Integer::sum);
            return;
        }
        // The tag is already on the current recursion path, so the synthesis graph loops back on
        // itself. The deficit is recorded as short instead of recursing again.
        if (!visiting.add(tag)) {
            // 合成图成环，保护性放弃，防止无限递归。
            insufficient.merge(tag, deficit, Integer::sum);
            return;
        }
        try {
            // 缺口计为 synthesized; 组分自身也递归按现成/合成/primal 拆分。
            bucket[1] += deficit;
            List<String> comps = a.components();
            // Each of the first two components is charged the whole deficit, one component per
            // unit produced.
            if (comps.size() >= 2) {
                // 两个组分各按 deficit 全额拆分; 第一组分分成偶数部分与奇数余量两次扣。
                int each = deficit / 2;
                int extra = deficit - each * 2;
                charge(split, insufficient, comps.get(0), each * 2, catalog, knowledge, visiting);
                charge(split, insufficient, comps.get(1), deficit, catalog, knowledge, visiting);
                // For an odd deficit of 3: each is 1 and extra is 1, so the first component is
                // charged 2 and then 1, and the second is charged 3.
                if (extra > 0) {
                    // 奇数时多余一份落到第一组分，避免总量丢失。
                    charge(split, insufficient, comps.get(0), extra, catalog, knowledge, visiting);
                }
                return;
            }
            // With fewer than two components there is nothing to split into, so the deficit counts
            // as short, even though it was also added to the synthesized count above.
            insufficient.merge(tag, deficit, Integer::sum);
        } finally {
            // The tag is taken off the path on every exit, so other branches that use the same
            // component can still recurse into it.
            visiting.remove(tag);
        }
    }

    /**
     * A tag the catalog does not know, or a pool lookup that throws, counts as zero stock.
     */
    private static int safePool(KnowledgeView knowledge, String tag, CatalogView catalog) {
        try {
            Aspect a = catalog.find(tag).orElse(null);
            return a == null ? 0 : knowledge.pool(a);
        } catch (RuntimeException e) {
            return 0;
        }
    }


}
