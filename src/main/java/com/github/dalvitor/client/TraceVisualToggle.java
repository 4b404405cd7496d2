/*
 * Static on/off switches for board trace visuals, hex labels and the panel. Switching board
 * visuals also sets the panel to match, and labels show only while board visuals are on. reset
 * restores the starting values.
 */
package com.github.dalvitor.client;

public final class TraceVisualToggle {
    private static boolean boardVisuals = true;
    private static boolean hexLabels = false;
    private static boolean panelVisible = true;

    private TraceVisualToggle() {
    }

    public static boolean toggleBoardVisuals() {
        boardVisuals = !boardVisuals;
        // Turning board visuals off also hides the panel, and turning them on shows it again.
        panelVisible = boardVisuals;
        return boardVisuals;
    }

    public static boolean toggleHexLabels() {
        return hexLabels = !hexLabels;
    }

    public static boolean boardVisualsEnabled() {
        return boardVisuals;
    }

    public static boolean panelVisible() {
        return panelVisible;
    }

    public static void setPanelVisible(boolean visible) {
        panelVisible = visible;
    }

    public static boolean isPanelVisible() {
        return panelVisible;
    }

    public static boolean hexLabelsEnabled() {
        return hexLabels;
    }

    public static boolean hexLabelsVisible() {
        return boardVisuals && hexLabels;
    }

    public static void reset() {
        boardVisuals = true;
        hexLabels = false;
        panelVisible = true;
    }
}
