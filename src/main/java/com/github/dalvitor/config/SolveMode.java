package com.github.dalvitor.config;

/**
 * 求解模式——各档位在出解速度与要素消耗之间取舍不同。
 *
 * <ul>
 *   <li>{@link #FLASH}（极速）：单次确定性贪心，零重启瞬间出解，要素消耗略高。</li>
 *   <li>{@link #PRO}（专业，默认）：贪心 + 随机重启，速度与质量最平衡。</li>
 *   <li>{@link #MAX}（极限）：在 (格子, 已连锚点, 要素) 状态空间上跑 Dijkstra
 *       求精确最小解；锚点太多时会因状态爆炸失败。</li>
 *   <li>{@link #ULTRA}（极奢）：自适应四阶段策略链——双向 A* 连通 → 多轮重启
 *       → 位掩码 DP → 精确搜索取最优。</li>
 * </ul>
 *
 * <p>存档 id：</p>
 * <ul>
 *   <li>{@link #FLASH} → {@code "flash"}</li>
 *   <li>{@link #PRO} → {@code "pro"}</li>
 *   <li>{@link #MAX} → {@code "max"}</li>
 *   <li>{@link #ULTRA} → {@code "ultra"}</li>
 * </ul>
 */
public enum SolveMode {
    /** 极速：单次确定性贪心，零重启。 */
    FLASH("flash", "极速",
            "极速：单次确定性贪心，零重启瞬间出解。\n"
                    + "代价是要素消耗略高；极端刁钻棋盘可能失败，再按 V 重试即可。",
            1),

    /** 专业：贪心 + 随机重启，速度/质量均衡。默认档。 */
    PRO("pro", "专业",
            "专业（默认）：贪心 + 随机重启，速度与质量最平衡。\n"
                    + "通常 1 秒内出解，消耗接近理论最优、成功率最高。",
            2),

    /** 极限：状态空间 Dijkstra 求精确最小解；锚点多时可能因状态爆炸失败。 */
    MAX("max", "极限",
            "极限：在 (格子, 已连锚点, 要素) 状态空间上跑 Dijkstra 求精确最小解。\n"
                    + "要素 + 墨水的总消耗数学上最少；但锚点太多时会因状态爆炸失败。",
            3),

    /** 极奢（最强）：自适应四阶段策略链。 */
    ULTRA("ultra", "极奢",
            "极奢（最强）：自适应四阶段策略链 —— 双向 A* 连通 → 多轮重启搏成功率 → 位掩码 DP 抠要素 → 精确搜索取最优。\n"
                    + "锚点少时优先求数学最优，锚点多时优先保成功率；实测可解笔记成功率 100%。",
            4);

    /** 默认模式（专业档）。 */
    public static final SolveMode DEFAULT = PRO;

    /**
     * The id is saved and embedded in shortNameKey and descriptionKeys. Keep ids unique, since
     * byId returns the first match.
     */
    private final String id;
    private final String shortNameFallback;
    /** 多行描述，按换行分行。 */
    private final String descriptionFallback;
    /**
     * Ranges from 1 for FLASH to 4 for ULTRA.
     */
    private final int tickCooldown;

    SolveMode(String id, String shortName, String description, int tickCooldown) {
        this.id = id;
        this.shortNameFallback = shortName;
        this.descriptionFallback = description;
        this.tickCooldown = tickCooldown;
    }

    public String id() {
        return id;
    }

    public String shortName() {
        return shortNameFallback;
    }

    public String shortNameKey() {
        return "dalvitor.mode." + id + ".short";
    }

    /** 多行描述（兜底文本）。 */
    public String description() {
        return descriptionFallback;
    }

    /**
     * i18n key 列表（每行一个）；
     * 第 i 行 key = {@code dalvitor.mode.<id>.desc.<i>}。
     */
    public String[] descriptionKeys() {
        // split drops trailing empty strings, so a trailing newline adds no key. FLASH's two lines
        // give the keys desc.0 and desc.1.
        String[] lines = descriptionFallback.split("\n");
        String[] keys = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            keys[i] = "dalvitor.mode." + id + ".desc." + i;
        }
        return keys;
    }

    /** {@link #description()} 是几行（即 i18n key 数）。 */
    public int descriptionLineCount() {
        // Must split the same way as descriptionKeys so the count matches that array's length.
        return descriptionFallback.split("\n").length;
    }

    /** 首行描述：从 {@link #description()} 里取第一行。 */
    public String descriptionOneLine() {
        return descriptionFallback.split("\n")[0];
    }

    /** 该档的冷却 tick 数。 */
    public int tickCooldown() {
        return tickCooldown;
    }

    /**
     * 解析 id（忽略大小写）：null / 未知 id → {@link #DEFAULT}（{@link #PRO}）。
     */
    public static SolveMode byId(String id) {
        if (id == null) {
            return DEFAULT;
        }
        for (SolveMode m : values()) {
            // Same rule as SolveGoal.byId: matching ignores case, and null or unknown ids map to
            // PRO.
            if (m.id.equalsIgnoreCase(id)) {
                return m;
            }
        }
        return DEFAULT;
    }
}
