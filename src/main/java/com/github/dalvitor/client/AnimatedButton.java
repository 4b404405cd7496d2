package com.github.dalvitor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * 选档界面的按钮：以档位/目标的强调色绘制，当前选中项（{@link #ofActive}）实心高亮，
 * 其余（{@link #ofAccent}）暗底加强调色左条；悬停时渐亮。
 *
 * <p>可挂可见性判定：判定为不在滚动视口内时既不绘制也不响应点击。</p>
 */
public final class AnimatedButton extends Button {

    /** 一段绝对 Y 区间 [top, bottom) 是否在可见视口内。 */
    @FunctionalInterface
    public interface VisibilityCheck {
        boolean isVisible(int top, int bottom);
    }

    private final int accent;
    private final boolean current;
    private VisibilityCheck visibility;
    /** 文字左内边距；-1 表示居中。 */
    private int leftPad = -1;
    /** 悬停渐变进度 0..1。 */
    private float hoverProgress;

    private AnimatedButton(int x, int y, int w, int h, Component label, OnPress onPress, int accent, boolean current) {
        super(x, y, w, h, label, onPress);
        this.accent = accent;
        this.current = current;
    }

    /** 当前选中项。 */
    public static AnimatedButton ofActive(int x, int y, int w, int h, Component label, OnPress onPress, int accent) {
        return new AnimatedButton(x, y, w, h, label, onPress, accent, true);
    }

    /** 普通项。 */
    public static AnimatedButton ofAccent(int x, int y, int w, int h, Component label, OnPress onPress, int accent) {
        return new AnimatedButton(x, y, w, h, label, onPress, accent, false);
    }

    public AnimatedButton withVisibilityCheck(VisibilityCheck check) {
        this.visibility = check;
        return this;
    }

    public AnimatedButton withLeftAlign(int padX) {
        this.leftPad = padX;
        return this;
    }

    private boolean inView() {
        return visibility == null || visibility.isVisible(getY(), getY() + getHeight());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!inView()) {
            // Scrolled out of view: not drawn and never hovered.
            isHovered = false;
            return;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        hoverProgress += ((isHovered ? 1f : 0f) - hoverProgress) * ModernShapes.LERP_SPEED;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int base = current ? ModernShapes.withAlpha(accent, 0xC0) : ModernPalette.BTN_DEFAULT;
        ModernShapes.roundedRect(g, x, y, w, h, ModernShapes.lerpColor(base, ModernPalette.BTN_HOVER, current ? 0f : hoverProgress));
        ModernShapes.roundedBorder(g, x, y, w, h, current ? accent : ModernShapes.lerpColor(ModernPalette.BTN_EDGE, accent, hoverProgress));
        if (!current) g.m_280509_(x + 1, y + 2, x + 3, y + h - 2, accent);
        int text = current ? 0xFFFFFFFF : ModernShapes.lerpColor(ModernPalette.BTN_TEXT, ModernPalette.BTN_TEXT_HOVER, hoverProgress);
        var font = Minecraft.m_91087_().f_91062_;
        int ty = y + (h - 8) / 2;
        if (leftPad >= 0) {
            g.m_280614_(font, getMessage(), x + leftPad, ty, text, true);
        } else {
            g.m_280653_(font, getMessage(), x + w / 2, ty, text);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        return inView() && super.m_6375_(mx, my, button);
    }
}
