// Stand-in for Minecraft 1.20.1's Screen: size, font, widgets, and the render, mouse and key methods.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** GLFW's escape key */
    private static final int KEY_ESCAPE = 256;

    private final List<AbstractWidget> widgets = new ArrayList<>();
    protected Minecraft minecraft;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    /**
     * Ignores the title, which the game's Screen keeps and returns from getTitle.
     */
    protected Screen(Component title) {}

    /** Called by Minecraft.setScreen and on resize: sets the size and lays the screen out anew. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** init */
    protected void m_7856_() {}

    /** render: the widgets */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(widgets)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** renderBackground: dims what lies behind */
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    /** mouseClicked: the first widget that takes the click */
    public boolean m_6375_(double mx, double my, int button) {
        // Sets no focus or dragging state, unlike the game's screens.
        for (AbstractWidget w : new ArrayList<>(widgets)) if (w.m_6375_(mx, my, button)) return true;
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mx, double my, double delta) { return false; }

    /** keyPressed: escape closes the screen */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Always closes on escape; the game first asks shouldCloseOnEsc and also handles focus
        // keys such as tab.
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** onClose */
    public void m_7379_() { minecraft.m_91152_(null); }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** hasShiftDown */
    public static boolean m_96638_() { return Minecraft.m_91087_().shiftDown(); }

    /** addRenderableWidget */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** clearWidgets */
    protected void m_169413_() { widgets.clear(); }
}
