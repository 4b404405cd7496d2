// Stand-in for Minecraft 1.20.1's AbstractWidget: a positioned, labelled, clickable element of a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final Component message;
    public boolean visible = true;
    public boolean active = true;
    protected boolean isHovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    /** setPosition */
    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** isHoveredOrFocused */
    public boolean m_198029_() { return isHovered; }

    public boolean isMouseOver(double mx, double my) {
        // Ignores active, unlike the game, which also requires it, so an inactive widget still
        // counts as hovered here.
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** render: notes the hover state, then draws the widget */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = isMouseOver(mouseX, mouseY);
        renderWidget(g, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** mouseClicked: a left click inside an active widget is its click */
    public boolean m_6375_(double mx, double my, int button) {
        // No click sound plays here, unlike the game.
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}
}
