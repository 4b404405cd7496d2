// Stand-in for Minecraft 1.20.1's Button: a widget that runs its press handler when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onClick(double mx, double my) { onPress.onPress(this); }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws a plain grey box instead of the game's button texture, and an inactive button
        // looks the same.
        g.m_280509_(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHovered ? 0xFF606060 : 0xFF404040);
        g.m_280137_(Minecraft.m_91087_().f_91062_, getMessage().getString(), getX() + getWidth() / 2,
                getY() + (getHeight() - 8) / 2, 0xFFFFFF);
    }
}
