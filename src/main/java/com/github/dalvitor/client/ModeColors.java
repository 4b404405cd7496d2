/*
 * Maps each SolveMode to a fixed ARGB colour for titles and status text, falling back to MAX's
 * colour for any mode missing from the table, including null.
 */
package com.github.dalvitor.client;

import com.github.dalvitor.config.SolveMode;

import java.util.EnumMap;
import java.util.Map;

/** 按求解模式决定的标题/状态颜色，各模式各有标识色。 */
public final class ModeColors {

    /** 闪 / FLASH — 天蓝 */
    public static final int FLASH = 0xFF5AA9E6;
    /** PRO — 暖橙 */
    public static final int PRO = 0xFFF0A050;
    /** 超 / ULTRA — 纯青 */
    public static final int ULTRA = 0xFF00FFF5;
    /** 极 / MAX — 淡紫 */
    public static final int MAX = 0xFF9B7FE0;

    /**
     * The EnumMap is filled once in the static block and only read afterwards by of().
     */
    private static final Map<SolveMode, Integer> BY_MODE = new EnumMap<>(SolveMode.class);
    static {
        BY_MODE.put(SolveMode.FLASH, FLASH);
        BY_MODE.put(SolveMode.PRO, PRO);
        BY_MODE.put(SolveMode.ULTRA, ULTRA);
        BY_MODE.put(SolveMode.MAX, MAX);
    }

    private ModeColors() {}

    public static int of(SolveMode mode) {
        Integer c = BY_MODE.get(mode);
        // EnumMap.get returns null for null or unmapped keys, so both cases yield MAX.
        return c == null ? MAX : c;
    }
}
