// Stand-in for Minecraft 1.20.1's GuiGraphics: draws fills and text into an image (GUI units times the GUI scale), with the pose applied.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(int guiWidth, int guiHeight, int scale) {
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() { return image; }

    /** pose */
    public PoseStack m_280168_() { return pose; }

    private void applyPose() {
        AffineTransform t = AffineTransform.getScaleInstance(scale, scale);
        t.concatenate(pose.last());
        g.setTransform(t);
    }

    /** A color with no alpha bits is drawn opaque, as the game does. */
    private static Color color(int argb) {
        return new Color((argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb, true);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        applyPose();
        // Unlike the game's fill, which uses the alpha as given, an alpha below 4 is made opaque
        // here too.
        g.setColor(color(argb));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawString(String), returns the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        String shown = Font.visible(text == null ? "" : text);
        if (shadow) drawText(shown, x + 1, y + 1, (argb & 0xFCFCFC) >> 2 | (argb & 0xFF000000));
        drawText(shown, x, y, argb);
        return x + font.m_92895_(shown);
    }

    /** drawString(Component) */
    public int m_280614_(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, argb, shadow);
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int x, int y, int argb) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, argb, true);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int x, int y, int argb) {
        m_280137_(font, text.getString(), x, y, argb);
    }

    /** One character a cell of the font's width; a machine without fonts draws no glyphs. */
    private void drawText(String text, int x, int y, int argb) {
        applyPose();
        g.setColor(color(argb));
        try {
            // Glyphs come from the platform's monospaced font at size 8, not from the game's font
            // textures.
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8));
            int cx = x;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                g.drawString(new String(Character.toChars(cp)), cx, y + 7);
                cx += Font.CELL;
                i += Character.charCount(cp);
            }
        } catch (RuntimeException | Error noFonts) {
            // the picture keeps its fills
        }
    }
}
