package com.github.dalvitor.config;

/**
 * 求解目标——决定"求什么最优"，与 {@link SolveMode} 分离：模式控速度、目标控取舍。
 *
 * <ul>
 *   <li>{@link #BALANCED}（平衡，默认）：连通与省料兼顾。</li>
 *   <li>{@link #CONNECTIVITY}（连通优先）：只要能连通即可，要素消耗不参与取舍。</li>
 *   <li>{@link #ECONOMY}（省料优先）：在保证连通的前提下，尽量省要素与墨水。</li>
 * </ul>
 *
 * <p>存档 id：</p>
 * <ul>
 *   <li>{@link #BALANCED} → {@code "balanced"}</li>
 *   <li>{@link #CONNECTIVITY} → {@code "connectivity"}</li>
 *   <li>{@link #ECONOMY} → {@code "economy"}</li>
 * </ul>
 */
public enum SolveGoal {
    /** 默认：平衡（连通 + 省料兼顾）。 */
    BALANCED("balanced", "平衡",
            "平衡：连通与省料兼顾，优先要素更省的连通解。"),

    /** 只要能连通即可，要素消耗不参与取舍。 */
    CONNECTIVITY("connectivity", "连通优先",
            "连通优先：只要能连通即可，要素消耗不参与取舍。"),

    /** 在保证连通的前提下，尽量省要素与墨水。 */
    ECONOMY("economy", "省料优先",
            "省料优先：在保证连通的前提下尽量省要素与墨水。");

    /** 默认目标（平衡）。 */
    public static final SolveGoal DEFAULT = BALANCED;

    /**
     * The id is both the saved value and part of the i18n keys, so changing one orphans both.
     */
    private final String id;
    private final String shortNameFallback;
    private final String descriptionFallback;

    SolveGoal(String id, String shortName, String description) {
        this.id = id;
        this.shortNameFallback = shortName;
        this.descriptionFallback = description;
    }

    public String id() {
        return id;
    }

    public String shortName() {
        return shortNameFallback;
    }

    public String shortNameKey() {
        return "dalvitor.goal." + id + ".short";
    }

    /** 兜底描述文本。 */
    public String description() {
        return descriptionFallback;
    }

    /** 描述的 i18n key。 */
    public String descriptionKey() {
        return "dalvitor.goal." + id + ".desc";
    }

    /** 首行描述：从 {@link #description()} 里取第一行。 */
    public String descriptionOneLine() {
        // No current description contains a newline, so this returns the whole text.
        return descriptionFallback.split("\n")[0];
    }

    /**
     * 本目标下是否要求连通。{@link #CONNECTIVITY} 为 false；否则 true。
     */
    public boolean requiresConnectivity() {
        // Shares its test with weightsCost, but changing one does not change the other.
        return this != CONNECTIVITY;
    }

    /**
     * 本目标下成本是否参与比较/取舍。{@link #CONNECTIVITY} 为 false；
     * {@link #BALANCED} / {@link #ECONOMY} 均为 true。
     */
    public boolean weightsCost() {
        return this != CONNECTIVITY;
    }

    /**
     * 解析 id（忽略大小写）：null / 未知 id → {@link #DEFAULT}。
     */
    public static SolveGoal byId(String id) {
        if (id == null) {
            return DEFAULT;
        }
        for (SolveGoal g : values()) {
            // Matching ignores case, so "ECONOMY" parses too. An unknown or empty id falls back to
            // BALANCED without any error.
            if (g.id.equalsIgnoreCase(id)) {
                return g;
            }
        }
        return DEFAULT;
    }
}
