// Replacement for the tc4revival mod's ResearchBrowserScreen (the research book): its nodes drawn in a panned
// viewport; the navigation and pan survive leaving the screen and coming back.
package tc4revival.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import tc4revival.research.ResearchBookNavigation;
import tc4revival.research.ResearchBrowser;

public class ResearchBrowserScreen extends Screen {
    private static final int VIEW_W = 224;
    private static final int VIEW_H = 196;

    private final ResearchBookNavigation navigation = new ResearchBookNavigation(VIEW_W, VIEW_H);
    private int left;
    private int top;
    /** Set while the book is left for another screen that comes back to it. */
    private boolean transferring;

    public ResearchBrowserScreen() { super(Component.m_237115_("item.thaumcraft.thaumonomicon")); }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - VIEW_W - 32) / 2;
        top = (f_96544_ - VIEW_H - 34) / 2;
        transferring = false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(left, top, left + VIEW_W + 32, top + VIEW_H + 34, 0xFF4A3520);
        g.m_280509_(left + 16, top + 17, left + 16 + VIEW_W, top + 17 + VIEW_H, 0xFFE8DCC0);
        navigation.view().ifPresent(view -> {
            int offX = (int) Math.floor(view.bounds().clampX(navigation.panX()));
            int offY = (int) Math.floor(view.bounds().clampY(navigation.panY()));
            for (ResearchBrowser.Node n : view.nodes()) {
                int x = left + 16 + n.x() - offX;
                int y = top + 17 + n.y() - offY;
                if (x < left + 16 || y < top + 17 || x + ResearchBrowser.NODE_SIZE > left + 16 + VIEW_W
                        || y + ResearchBrowser.NODE_SIZE > top + 17 + VIEW_H) continue;
                int color = switch (n.state()) {
                    case COMPLETE -> 0xFF3C8C3C;
                    case AVAILABLE -> 0xFFC8A040;
                    case LOCKED -> 0xFF707070;
                };
                g.m_280509_(x, y, x + ResearchBrowser.NODE_SIZE, y + ResearchBrowser.NODE_SIZE, color);
                String key = n.research().key();
                String label = key.substring(key.indexOf(':') + 1);
                g.m_280056_(minecraft.f_91062_, label.substring(0, Math.min(3, label.length())), x + 2, y + 7, 0xFF000000, false);
            }
        });
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
