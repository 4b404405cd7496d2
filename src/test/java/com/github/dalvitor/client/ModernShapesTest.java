/*
 * Draws a rounded rectangle and a pill into a 40 by 20 GuiGraphics image and reads single pixels
 * back. The middle of each shape must be filled across its whole height or width, and the corner
 * pixel must be left empty.
 */
package com.github.dalvitor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphics;

/** Jobs 16 to 20: the panels, cards and pills of the screens and overlays are filled through, rounded at the corners only. */
class ModernShapesTest {
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * A pixel counts as filled when its alpha byte is not zero. The alpha byte is the top eight
     * bits of the ARGB value that getRGB returns.
     */
    private static boolean filled(BufferedImage image, int x, int y) { return (image.getRGB(x, y) >>> 24) != 0; }

    @Test
    void roundedRectAndPillHaveNoGaps() {
        GuiGraphics g = new GuiGraphics(40, 20, 1);
        ModernShapes.roundedRect(g, 0, 0, 10, 10, WHITE);
        ModernShapes.pill(g, 20, 0, 20, 9, WHITE);
        BufferedImage image = g.image();
        for (int row = 0; row < 10; row++) assertTrue(filled(image, 5, row), "rounded rect, row " + row);
        assertFalse(filled(image, 0, 0), "rounded rect, corner");
        for (int col = 20; col < 40; col++) assertTrue(filled(image, col, 4), "pill, column " + col);
        assertFalse(filled(image, 20, 0), "pill, corner");
    }
}
