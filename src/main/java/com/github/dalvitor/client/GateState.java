/*
 * Caches the gate state sent by the server in static volatile fields, so any thread reads the
 * latest values without locking. set overwrites the cache, reset restores the defaults, and
 * canShowModeButton combines the two flags.
 */
package com.github.dalvitor.client;

import java.util.List;

/**
 * 功能验证门锁客户端缓存.
 *
 * <p>存储服务端下发的当前门锁状态, 客户端据此决定是否显示模式按钮.
 */
public final class GateState {

    private GateState() {}

    /** 当前是否已解锁. */
    private static volatile boolean unlocked = false;

    /** 配置中是否启用了至少一门校验. */
    private static volatile boolean gateConfigured = true;

    /** 仍不足的门关键词列表. */
    private static volatile String[] missingKeys = new String[0];

    /** 服务端下发覆盖本地缓存. */
    public static void set(boolean unlockedFlag, boolean configuredFlag, String[] missing) {
        unlocked = unlockedFlag;
        gateConfigured = configuredFlag;
        // A null list is stored as empty. The array is cloned so later changes to the caller's
        // array do not alter the cache.
        missingKeys = missing == null ? new String[0] : missing.clone();
    }

    /** 是否已解锁. */
    public static boolean unlocked() {
        return unlocked;
    }

    /** 当前是否启用了任一门. */
    public static boolean gateConfigured() {
        return gateConfigured;
    }

    /** 仍不足的门. */
    public static List<String> missing() {
        return List.of(missingKeys);
    }

    /** 当前是否应显示模式按钮: 未启用任何门, 或已解锁. */
    public static boolean canShowModeButton() {
        // With the defaults (configured true, unlocked false) this stays false until the server
        // calls set.
        return !gateConfigured || unlocked;
    }

    /** 重置为初始状态. */
    public static void reset() {
        unlocked = false;
        gateConfigured = true;
        missingKeys = new String[0];
    }
}
