/*
 * Holds the shared ARGB colour constants for the HUD's panels, cards, buttons, accents, titles,
 * rows, badges, scrollbar and header bar. The high byte of each constant is alpha, so 0xFF is
 * opaque and smaller values let what lies beneath show through. ModernBackground, ModernShapes
 * callers and the overlays read these values directly. Several entries reuse one RGB at different
 * alphas, so changing a hue may mean editing more than one line.
 */
package com.github.dalvitor.client;

/**
 * Modern 风格配色令牌: 统一管理 DalviTor 浮动 HUD 的所有颜色
 */
public final class ModernPalette {
    private ModernPalette() {}

    // ── 基调：深暗背景 ──────────────────────────────────────────────────────
    public static final int BG_DEEPEST      = 0xFF0F1419; // 屏幕暗化底色
    /**
     * Alpha 0xE8 (232 of 255) keeps a faint trace of the backdrop visible through the panel.
     */
    public static final int BG_PANEL        = 0xE8131922; // 大面板背景 (几乎不透明)
    /**
     * This is ACCENT_VIOLET's RGB at alpha 0x80, so the panel edge follows the accent hue only if
     * both are edited together.
     */
    public static final int BG_PANEL_EDGE   = 0x809B7FE0; // 大面板边框高光
    public static final int BG_CARD         = 0xB01A2130; // 卡片行 / 分区块
    public static final int BG_CARD_EDGE    = 0x4D7A8492; // 卡片边框极淡冷光
    public static final int BG_DIVIDER      = 0x33FFFFFF; // 细分隔线 / 进度条底

    // ── 按钮 ────────────────────────────────────────────────────────────────
    public static final int BTN_DEFAULT     = 0xCC1F2733; // 按钮默认底
    public static final int BTN_HOVER       = 0xFF2B1F4D; // 按钮悬停底
    public static final int BTN_TEXT        = 0xFFE6E1E5; // 按钮文字
    public static final int BTN_TEXT_HOVER  = 0xFFFFE69B; // 按钮悬停文字
    public static final int BTN_TEXT_SUBTLE = 0xB0B0BEC5; // 暗一档文字 (次要说明)
    /**
     * Same value as BG_CARD_EDGE, so buttons and cards share one border tone.
     */
    public static final int BTN_EDGE       = 0x4D7A8492; // 按钮边框
    /**
     * Near-opaque violet edge that replaces BTN_EDGE while the pointer is over a button.
     */
    public static final int BTN_EDGE_HOVER = 0xA6B894F0; // 按钮悬停边框 (紫罗兰)

    // ── 强调色 (状态色) ──────────────────────────────────────────────────────
    public static final int ACCENT_VIOLET    = 0xFF9B7FE0; // 紫罗兰
    public static final int ACCENT_GOLD     = 0xFFF4C36A; // 暖金 (标题)
    public static final int ACCENT_BLUE     = 0xFF5AA9E6; // 冷蓝 (状态/信息)
    public static final int ACCENT_ORANGE   = 0xFFF0A050; // 琥珀 (解锁/警告)
    public static final int BTN_TEXT_TINTED = 0xFFF2ECFF; // 带轻微强调色的按钮文字

    // ── 标题文字 ────────────────────────────────────────────────────────────
    public static final int TITLE_MAIN = 0xFFFFE7C2; // 主标题 (暖金)
    public static final int TITLE_SUB  = 0xC0B0BEC5; // 副标题 (冷白灰)
    public static final int HINT_FOOTER = 0xB07A8492; // 底部提示

    // ── 按类型着色 ──────────────────────────────────────────────────────────
    public static final int TYPE_RESEARCH = 0xFFFFD24A; // 研究识别
    public static final int TYPE_ITEM     = 0xFF7FB5FF; // 物品描述
    public static final int TYPE_SCAN     = 0xFF7FFF8F; // 物品扫描
    public static final int TYPE_ASPECT   = 0xFFFFAA7F; // aspect 自动化

    // ── 行 / 分区 ──────────────────────────────────────────────────────────────
    public static final int ROW_BG       = 0x5C101418;
    public static final int ROW_BG_HOVER = 0x8C1E2530;
    /**
     * Black at alpha 0x38, a low-alpha layer that darkens whatever lies beneath it.
     */
    public static final int BADGE_BG    = 0x38000000;
    public static final int ROW_TITLE       = 0xFFE8EDF2;
    public static final int ROW_HINT        = 0xFF98A4B0;
    public static final int ROW_HINT_HOVER = 0xFFD0D8E0;
    /**
     * Reuses TYPE_RESEARCH's RGB at alpha 0x40, so count badges read as a faint tint of the
     * research colour.
     */
    public static final int COUNT_BADGE_BG   = 0x40FFD24A;
    public static final int COUNT_BADGE_TEXT = 0xFFFFE9A8;

    // ── 滚动条 ────────────────────────────────────────────────────────────────
    public static final int SCROLLBAR_TRACK = 0x30FFFFFF;
    /**
     * Same RGB as COUNT_BADGE_BG at a higher alpha, which keeps the scrollbar thumb visibly
     * stronger than the track.
     */
    public static final int SCROLLBAR_THUMB = 0xB0FFD24A;

    // ── 章节条 ──────────────────────────────────────────────────────────────
    public static final int HEADER_GRADIENT = ACCENT_VIOLET; // 章节条渐变起色
}
