package com.github.dalvitor.client;

import com.github.dalvitor.network.Msg;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 可拖拽模式按钮封装.
 *
 * <p>形态风格对齐 {@link FloatingPanel} 的现代形态, 但行为不同:
 * <ul>
 *     <li>左键短按 (&lt; {@link #TAP_TIMEOUT_MS} 且未越过拖拽阈值) 调用 onClick;</li>
 *     <li>左键按下越过阈值后进入拖拽状态, 期间不触发点击;</li>
 *     <li>拖拽时位置被夹在屏幕范围内;</li>
 *     <li>{@link #savePosition()} 将偏移量回写 {@link ClientConfig#setModeButtonPosition(int, int)};</li>
 *     <li>按钮下方显示小字提示, 拖拽中换成拖拽提示.</li>
 * </ul>
 *
 * <p>本类只持有按钮自身的位移/拖拽状态, 不缓存屏幕宽高; 所有动作方法都接收 (screenW, screenH)
 * 参数, 按当前画布尺寸计算.
 */
final class DraggableButton {

    /** 按钮宽度 (px), 直接作为命中与渲染的尺寸. */
    static final int WIDTH = 64;

    /** 按钮高度 (px). */
    static final int HEIGHT = 22;

    /** 短按判定时长上限 — 超过视为长按 / 拖拽, 不触发点击. */
    private static final long TAP_TIMEOUT_MS = 600L;

    /** 拖拽触发阈值 (px). */
    private static final double DRAG_THRESHOLD_PX = 6.0;

    /** 按钮下方阴影向下偏移 (px), 配合 {@link ModernShapes#roundedRect}. */
    private static final int SHADOW_DY = 2;

    /** 阴影透明度. */
    private static final int SHADOW_ALPHA = 0x66000000;

    /** 阴影实际色值. */
    private static final int SHADOW_COLOR = ModernShapes.withAlpha(0x000000, 0x66);

    /** 相对屏幕中心的偏移 X (px). */
    private int offX;

    /** 相对屏幕中心的偏移 Y (px). */
    private int offY;

    /** 当前是否处于"按下但未拖拽"的候选状态. */
    private boolean pressing;

    /** 当前是否真正进入拖拽状态. */
    private boolean dragging;

    /** 最近一次释放是否刚结束一个"拖拽过程"——供父屏吞掉连续 click. */
    private boolean lastReleaseWasDragging;

    /** 鼠标按下时的屏幕 X. */
    private double pressX;
    /** 鼠标按下时的屏幕 Y. */
    private double pressY;

    /** 按下时相对按钮左上角的偏移 X (拖拽时用来保持抓取点不变). */
    private double dragOffX;
    /** 按下时相对按钮左上角的偏移 Y. */
    private double dragOffY;

    /** 鼠标按下时的毫秒时间戳. */
    private long pressTimeMs;

    /** 悬停过渡进度 (0..1). */
    private float hoverProgress;

    /** 构造. */
    DraggableButton(int initialOffX, int initialOffY) {
        this.offX = initialOffX;
        this.offY = initialOffY;
    }

    int offX() {
        return offX;
    }

    int offY() {
        return offY;
    }

    /**
     * 渲染按钮. 调用方一次性传入画布尺寸, 避免反复查询.
     *
     * @param g       渲染上下文
     * @param screenW 画布宽度
     * @param screenH 画布高度
     * @param mouseX  鼠标 X
     * @param mouseY  鼠标 Y
     * @param label   按钮主标签
     * @param hoverHint 浮在按钮下方的小字 (非拖拽时显示)
     * @param mc  MC 实例 (用作字体)
     */
    void render(GuiGraphics g, int screenW, int screenH, double mouseX, double mouseY,
                String label, String hoverHint, Minecraft mc) {
        // A drag counts as hover, so the highlight stays on while the cursor is outside the button
        // during a drag.
        boolean hoverOrDrag = dragging || hitTest(mouseX, mouseY, screenW, screenH);
        // 平滑悬停过渡.
        float target = hoverOrDrag ? 1f : 0f;
        // The value eases 20% of the remaining gap per frame (0 toward 1 gives 0.2, 0.36, 0.488,
        // ...). It snaps to the target within 0.001 so it reaches exactly 0 or 1.
        hoverProgress += (target - hoverProgress) * ModernShapes.LERP_SPEED;
        if (Math.abs(hoverProgress - target) < 0.001f) {
            hoverProgress = target;
        }
        int x = screenW / 2 + offX;
        int dropDy = dragging ? -1 : 0; // 拖拽时按钮略上浮.
        // 悬停时随过渡再上浮.
        int y = screenH / 2 + offY + dropDy - (int) hoverProgress;
        // 下沉阴影, 向下偏移 SHADOW_DY=2px.
        ModernShapes.roundedRect(g, x, y + SHADOW_DY, WIDTH, HEIGHT, SHADOW_COLOR);
        // 主体背景: 深色, 悬停时过渡到深紫.
        int bg = ModernShapes.lerpColor(ModernPalette.BTN_DEFAULT, ModernPalette.BTN_HOVER, hoverProgress);
        ModernShapes.roundedRect(g, x, y, WIDTH, HEIGHT, bg);
        // 描边: 淡紫过渡到金色.
        int edgeColor = ModernShapes.lerpColor(ModernPalette.ACCENT_VIOLET, ModernPalette.ACCENT_GOLD, hoverProgress);
        ModernShapes.roundedBorder(g, x, y, WIDTH, HEIGHT, edgeColor);
        // 主标签: 浅灰过渡到暖白.
        int fg = ModernShapes.lerpColor(ModernPalette.BTN_TEXT, ModernPalette.BTN_TEXT_HOVER, hoverProgress);
        g.m_280137_(mc.f_91062_, label, x + WIDTH / 2,
                y + HEIGHT / 2 - 4, fg);
        // 下方小字: 拖拽时金色, 悬停时暖白, 否则半透明灰.
        String hint = dragging
                ? Msg.translatable("dalvitor.gui.button_dragging").getString()
                : hoverHint;
        int hintColor = dragging ? ModernPalette.ACCENT_GOLD
                : (hoverOrDrag ? ModernPalette.BTN_TEXT_HOVER : ModernPalette.BTN_TEXT_SUBTLE);
        int hintY = y + HEIGHT + 3;
        g.m_280137_(mc.f_91062_, hint, x + WIDTH / 2, hintY, hintColor);
    }

    /** 命中测试 (使用当前画布尺寸计算绝对坐标). */
    boolean hitTest(double mx, double my, int screenW, int screenH) {
        // The hit box uses the resting position, without the visual lift applied in render.
        int x = screenW / 2 + offX;
        int y = screenH / 2 + offY;
        // The right and bottom edges are excluded, so the box covers exactly WIDTH x HEIGHT
        // pixels.
        return mx >= x && mx < x + WIDTH && my >= y && my < y + HEIGHT;
    }

    /**
     * 处理鼠标按下事件 (供 Screen.mouseClicked 调用).
     *
     * @return true 表示事件被本按钮消费 (按钮已命中)
     */
    boolean onMousePress(double mx, double my, int screenW, int screenH) {
        if (!hitTest(mx, my, screenW, screenH)) {
            return false;
        }
        pressing = true;
        dragging = false;
        pressX = mx;
        pressY = my;
        int x = screenW / 2 + offX;
        int y = screenH / 2 + offY;
        // The grab offset keeps the point under the cursor fixed while dragging, instead of
        // snapping the corner to the mouse.
        dragOffX = mx - x;
        dragOffY = my - y;
        // Tap timing starts here and is compared against TAP_TIMEOUT_MS only on release.
        pressTimeMs = System.currentTimeMillis();
        return true;
    }

    /**
     * 处理拖拽移动事件. 仅在 {@link #onMousePress(double, double, int, int)} 已命中时生效.
     *
     * @return true 表示事件被本按钮消费
     */
    boolean onMouseDrag(double mx, double my, int screenW, int screenH) {
        if (!pressing) {
            return false;
        }
        double dx = mx - pressX;
        double dy = my - pressY;
        // Squared distances avoid a sqrt, so 6px compares against 36. Once set, dragging stays on
        // until release, even if the pointer moves back.
        if (!dragging && (dx * dx + dy * dy) > DRAG_THRESHOLD_PX * DRAG_THRESHOLD_PX) {
            dragging = true;
        }
        if (dragging) {
            // Clamping keeps the whole button on screen. For screenW 320, offX stays within
            // -160..96. The int cast truncates toward zero.
            int newX = clamp((int) (mx - screenW / 2 - dragOffX), -screenW / 2, screenW / 2 - WIDTH);
            int newY = clamp((int) (my - screenH / 2 - dragOffY), -screenH / 2, screenH / 2 - HEIGHT);
            offX = newX;
            offY = newY;
            return true;
        }
        // Below the threshold the event is not consumed, so the parent may still handle it.
        return false;
    }

    /**
     * 处理鼠标释放事件.
     *
     * @param onClickRunnable 短按时回调
     * @return true 表示释放位置在按钮上
     */
    boolean onMouseRelease(double mx, double my, int screenW, int screenH, ClickHandler onClickRunnable) {
        if (!pressing) {
            return false;
        }
        pressing = false;
        boolean wasDragging = dragging;
        dragging = false;
        // This flag stays set until the next release or abortPress, so justDragged can be read
        // after this call.
        lastReleaseWasDragging = wasDragging;
        long elapsed = System.currentTimeMillis() - pressTimeMs;
        boolean quickTap = elapsed < TAP_TIMEOUT_MS;
        boolean releasedOnButton = hitTest(mx, my, screenW, screenH);
        // A click needs all three: no drag, under 600 ms, and release inside the button. A slow
        // press or a release outside fires nothing.
        if (!wasDragging && quickTap && releasedOnButton) {
            SoundFx.click();
            onClickRunnable.onClick();
        } else if (wasDragging) {
            SoundFx.dragEnd();
        }
        // This reports only where the release happened, not whether the click callback ran.
        return releasedOnButton;
    }

    /** 释放后立即查询: 上一次释放是否是真正的拖拽 (供父屏吞掉连续点击). */
    boolean justDragged() {
        return lastReleaseWasDragging;
    }

    /** 外部强制中止本次按下. */
    void abortPress() {
        // This plays no sound and fires no callback. Offsets already moved by a drag are kept but
        // not persisted.
        pressing = false;
        dragging = false;
        lastReleaseWasDragging = false;
    }

    /** 持久化当前偏移. */
    void savePosition() {
        // The offsets are written as is, with no clamping to the current screen size.
        ClientConfig.setModeButtonPosition(offX, offY);
    }

    /** 从 ClientConfig 还原偏移. */
    void loadPosition() {
        ClientConfig.ButtonPosition pos = ClientConfig.modeButtonPosition();
        this.offX = pos.offX();
        this.offY = pos.offY();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** 短按回调函数式接口. */
    @FunctionalInterface
    interface ClickHandler {
        /** 短按触发. */
        void onClick();
    }

}
