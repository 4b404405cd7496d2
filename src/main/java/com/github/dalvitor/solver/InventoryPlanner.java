/*
 * Plans the combine steps needed to obtain required aspect tags. `build` runs `require` for each
 * tag. `require` takes what it can from a working copy of stock, and for any shortfall in a
 * synthesizable tag it first makes sure both components are available, then emits one combine per
 * missing unit. Stock is read from the knowledge pool the first time a tag is touched. It is then
 * held in this instance, so later `build` calls see what earlier calls used up.
 */
package com.github.dalvitor.solver;

import com.github.dalvitor.solver.domain.Aspect;
import com.github.dalvitor.solver.domain.CatalogView;
import com.github.dalvitor.solver.domain.KnowledgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 由「已拥有库存 + 目标方位清单」排出合成操作队列。
 *
 * <p>步骤类型：
 * <ul>
 *   <li>{@link #COMBINE} —— 用两个组分合成一个产物。</li>
 *   <li>{@link #PLACE} —— 把一个方位放到坐标 (q, r) 上。</li>
 * </ul>
 *
 * <p>策略（递归按需合成）：要 tag T×n 时，先扣库存；不足 d 时，若可合成，
 * 递归备齐两个组分各 d 个，然后发出 d 次 COMBINE(x,y)；
 * 不可合成或未知则记入缺口。库存在本实例内的副本上扣减。
 */
public final class InventoryPlanner {

    /** 合成步骤类型。 */
    public static final int COMBINE = 0;
    /** 放置步骤类型。 */
    public static final int PLACE = 1;

    private final CatalogView catalog;
    private final KnowledgeView knowledge;
    /**
     * Remaining stock per tag. It lives as long as the planner, not just one build call.
     */
    private final Map<String, Integer> inventory = new HashMap<>();
    private final Set<String> visiting = new HashSet<>();

    public InventoryPlanner(CatalogView catalog, KnowledgeView knowledge) {
        this.catalog = catalog;
        this.knowledge = knowledge;
    }

    /**
     * @param required tag → 所需数量。
     * @return 合成步骤列表与缺口清单（tag → 缺几个）。
     */
    public Result build(Map<String, Integer> required) {
        List<Step> combines = new ArrayList<>();
        Map<String, Integer> insufficient = new HashMap<>();
        for (Map.Entry<String, Integer> e : required.entrySet()) {
            require(e.getKey(), e.getValue(), combines, insufficient);
        }
        return new Result(combines, insufficient);
    }

    /** 确保库存里有 {@code count} 个 {@code tag}；不足则递归合成或记缺。 */
    private void require(String tag, int count, List<Step> out, Map<String, Integer> insufficient) {
        if (count <= 0) {
            return;
        }
        // The stock is seeded from the knowledge pool only on the first request for a tag. After
        // that the decremented value is used.
        int have = inventory.computeIfAbsent(tag, t -> {
            Aspect a = catalog.find(t).orElse(null);
            return a == null ? 0 : knowledge.pool(a);
        });
        int use = Math.min(have, count);
        inventory.put(tag, have - use);
        int deficit = count - use;
        if (deficit <= 0) {
            return;
        }
        Aspect a = catalog.find(tag).orElse(null);
        // Unknown tags, primal tags, and tags already on the current recursion path (a cycle) are
        // recorded as short instead of being synthesized.
        if (a == null || !a.canSynthesize() || !visiting.add(tag)) {
            insufficient.merge(tag, deficit, Integer::sum);
            return;
        }
        // Only the first two components are read. Each needs one unit per unit of product, so each
        // is required deficit times.
        String x = a.components().get(0);
        String y = a.components().get(1);
        require(x, deficit, out, insufficient);
        require(y, deficit, out, insufficient);
        // The combines for this tag are added after any combines its components needed, so the
        // list is in an order that can be run front to back.
        for (int i = 0; i < deficit; i++) {
            out.add(Step.combine(x, y));
        }
        // The tag is taken off the cycle-guard set so sibling branches can require it again.
        visiting.remove(tag);
    }

    public record Result(List<Step> combines, Map<String, Integer> insufficient) {
    }

    /** 一步操作。 */
    public record Step(int type, String a, String b, int q, int r) {
        public static Step combine(String x, String y) {
            return new Step(COMBINE, x, y, 0, 0);
        }

        public static Step place(String tag, int q, int r) {
            return new Step(PLACE, tag, "", q, r);
        }
    }
}
