/*
 * Draws full-screen backdrops from ModernShapes and ModernPalette: a translucent black dimming
 * layer, and a frosted panel built from three layers. The panel layers are a shadow copy shifted
 * down, the panel fill, and a rounded edge highlight. The centred variant and the header-bar
 * variant both delegate to frostPanelAt. Later draws land on top of earlier ones.
 */
package com.github.dalvitor.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 全屏背景效果：调暗屏幕背景，并绘制带阴影的磨砂面板．
 */
public final class ModernBackground {
    private ModernBackground() {}

    private static final int SHADOW_DY = 2;
    private static final int SHADOW_ALPHA = 0x40000000;
    private static final int SHADOW_COLOR = ModernShapes.withAlpha(0x000000, 0x40);

    /**
     * 全屏压暗：{@code dimStrength ∈ [0,1]}，最多 80% 黑，不封死背景．
     */
    public static void dimScreen(GuiGraphics g, int screenW, int screenH, float dimStrength) {
        // Written as a negation so that NaN is rejected along with zero and negative strengths.
        if (!(dimStrength > 0f)) {
            return;
        }
        // 204 is 80% of 255. A strength of 0.5 gives alpha 102, and anything above 1 is capped at
        // 204.
        int alpha = (int) (Math.min(1f, dimStrength) * 204f);
        g.m_280509_(0, 0, screenW, screenH, ModernShapes.withAlpha(0x000000, alpha));
    }

    /**
     * 居中磨砂大面板：圆角 + 边框高光 + 下沉阴影．
     */
    public static void frostPanel(GuiGraphics g, int screenW, int screenH, int panelW, int panelH) {
        // Integer halving: a 320-wide screen with a 200-wide panel gives x = 60. A panel wider
        // than the screen gets a negative x.
        int x = (screenW - panelW) / 2;
        int y = (screenH - panelH) / 2;
        frostPanelAt(g, x, y, panelW, panelH);
    }

    /**
     * 指定左上角的磨砂大面板．
     */
    public static void frostPanelAt(GuiGraphics g, int x, int y, int panelW, int panelH) {
        if (panelW <= 0 || panelH <= 0) {
            return;
        }
        // The shadow is drawn first, so the panel covers all of it except the bottom SHADOW_DY
        // rows.
        ModernShapes.roundedRect(g, x, y + SHADOW_DY, panelW, panelH, SHADOW_COLOR);
        ModernShapes.roundedRect(g, x, y, panelW, panelH, ModernPalette.BG_PANEL);
        ModernShapes.roundedBorder(g, x, y, panelW, panelH, ModernPalette.BG_PANEL_EDGE);
    }

    /** 带顶部强调色渐变章节条的大面板（用于标题区） */
    public static void frostPanelWithHeaderBar(GuiGraphics g, int x, int y, int panelW, int panelH,
                                               int barY, int barH) {
        frostPanelAt(g, x, y, panelW, panelH);
        // The bar is inset 12 px on each side, and barY is measured from the panel top. It fades
        // from opaque accent to the same RGB at alpha 0.
        int barX = x + 12;
        int barW = panelW - 24;
        if (barW > 0 && barH > 0) {
            ModernShapes.vGradient(g, barX, y + barY, barX + barW, y + barY + barH,
                    ModernPalette.HEADER_GRADIENT, ModernShapes.withAlpha(ModernPalette.HEADER_GRADIENT, 0));
        }
    }
}
