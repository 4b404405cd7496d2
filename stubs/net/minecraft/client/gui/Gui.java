// Stand-in for Minecraft 1.20.1's Gui (the in-game HUD): keeps the action-bar lines shown.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Gui {
    /**
     * Collects every message; the game shows only the latest.
     */
    public final List<String> actionBar = new ArrayList<>();

    /** setOverlayMessage */
    public void m_93063_(Component message, boolean animateColor) { actionBar.add(message.getString()); }
}
