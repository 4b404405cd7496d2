// Stand-in for blaze3d's Window: a fixed window of 1280x720 pixels at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** getGuiScaledWidth */
    public int m_85445_() { return width / guiScale; }

    /** getGuiScaledHeight */
    public int m_85446_() { return height / guiScale; }

    /** getGuiScale */
    public double m_85449_() { return guiScale; }

    /** getHeight */
    public int m_85442_() { return height; }
}
