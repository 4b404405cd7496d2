package com.github.dalvitor.client;

/**
 * 研究台浮现面板封装.
 *
 * <p>本类承载研究台画布上的两个浮现面板: {@link Slot#ADVICE} 与模块预览
 * ({@link Slot#PREVIEW}). 二者独立, 拖拽后的坐标分别写入 {@link ClientConfig}.
 *
 * <p>行为契约 (拖拽阈值与位置计算由 {@link PanelGeometry} 统一):
 * <ul>
 *     <li>左键按下越过拖拽阈值后进入拖拽状态;</li>
 *     <li>拖拽中位置跟随鼠标;</li>
 *     <li>拖拽释放后写回 {@link ClientConfig};</li>
 *     <li>左键短按 (未越过阈值) 由调用方决定是否触发 (本类只负责判定).</li>
 * </ul>
 */
public final class FloatingPanel {

    /** 面板槽位编号 — 与 {@link ClientConfig} 中的字段一一对应. */
    public enum Slot {
        /** 提示面板. */
        ADVICE,
        /** 模块预览面板. */
        PREVIEW
    }

    /** 槽位. */
    private final Slot slot;

    /** 是否已从 ClientConfig 读取初始位置. */
    private boolean initialized;

    /** 当前屏幕坐标 X. */
    private int x;

    /** 当前屏幕坐标 Y. */
    private int y;

    /** 当前面板宽度 (由 {@link #setSize} 更新, 用于命中测试). */
    private int w;

    /** 当前面板高度. */
    private int h;

    /** 拖拽状态. */
    private boolean pressing;
    private boolean dragging;
    private double pressX;
    private double pressY;
    private double grabX;
    private double grabY;

    /** 本次按下是否已越过拖拽阈值. */
    private boolean moved;

    /** 构造 — 仅指定槽位, 实际位置延迟到首次访问读取配置. */
    public FloatingPanel(Slot slot) {
        this.slot = slot;
    }

    /** 当前 X. */
    public int x() {
        // The position is read from ClientConfig lazily on first access.
        ensureInitialized();
        return x;
    }

    /** 当前 Y. */
    public int y() {
        ensureInitialized();
        return y;
    }

    /** 当前宽度. */
    public int width() {
        return w;
    }

    /** 当前高度. */
    public int height() {
        return h;
    }

    /** 是否处于拖拽中. */
    public boolean isDragging() {
        return dragging;
    }

    /** 设置面板尺寸, 同时把位置夹到屏幕内. */
    public void setSize(int w, int h, int screenW, int screenH) {
        ensureInitialized();
        this.w = w;
        this.h = h;
        // Clamping must follow the size update, because the limit depends on the new width and
        // height. A position loaded from config may not fit the current screen.
        this.x = PanelGeometry.clampToScreen(x, w, screenW);
        this.y = PanelGeometry.clampToScreen(y, h, screenH);
    }

    /** 命中测试. */
    public boolean hitTest(double mx, double my) {
        ensureInitialized();
        return PanelGeometry.hitTest(x, y, w, h, mx, my);
    }

    /** 鼠标按下. 返回 true 表示事件被本面板消费 (调用方应阻止事件继续传播). */
    public boolean onMousePress(double mx, double my) {
        ensureInitialized();
        if (!hitTest(mx, my)) {
            return false;
        }
        pressing = true;
        dragging = false;
        moved = false;
        pressX = mx;
        pressY = my;
        // The grab offset keeps the same point of the panel under the cursor while it follows the
        // mouse.
        grabX = mx - x;
        grabY = my - y;
        return true;
    }

    /** 鼠标拖拽. 返回 true 表示事件被本面板消费. */
    public boolean onMouseDrag(double mx, double my, int screenW, int screenH) {
        if (!pressing) {
            return false;
        }
        double dx = mx - pressX;
        double dy = my - pressY;
        if (!dragging && PanelGeometry.exceededDragThreshold(dx, dy)) {
            dragging = true;
            // moved records that the threshold was crossed during this press, and it decides
            // whether release persists.
            moved = true;
        }
        if (dragging) {
            int[] pos = PanelGeometry.draggedPosition(mx, my, grabX, grabY, w, h, screenW, screenH);
            x = pos[0];
            y = pos[1];
        }
        // Returns false while still under the threshold, leaving the event to the caller.
        return dragging;
    }

    /**
     * 鼠标释放. 若本次按下未移动 (短按), 返回 false 让调用方走点击分支;
     * 若发生过拖拽, 返回 true 并持久化位置.
     */
    public boolean onMouseRelease() {
        if (!pressing) {
            return false;
        }
        pressing = false;
        dragging = false;
        // Only a real drag writes to ClientConfig; a short press leaves the stored position
        // untouched.
        if (moved) {
            moved = false;
            savePosition();
            return true;
        }
        return false;
    }

    /** 持久化当前位置到 ClientConfig. */
    public void savePosition() {
        switch (slot) {
            case ADVICE -> ClientConfig.setAdvicePanelPosition(x, y);
            case PREVIEW -> ClientConfig.setPreviewPanelPosition(x, y);
        }
    }

    private void ensureInitialized() {
        if (initialized) {
            return;
        }
        // The config is read once per instance, so later config changes are not picked up by this
        // panel.
        initialized = true;
        ClientConfig.OverlayPosition p = switch (slot) {
            case ADVICE -> ClientConfig.advicePanelPosition();
            case PREVIEW -> ClientConfig.previewPanelPosition();
        };
        this.x = p.x();
        this.y = p.y();
    }
}
