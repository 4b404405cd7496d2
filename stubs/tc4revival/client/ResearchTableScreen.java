// Replacement for the tc4revival mod's ResearchTableScreen: draws the research table and the note in its note slot
// (textures are blank placeholders: tinted hex shapes).
package tc4revival.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import tc4revival.aspect.TCAspects;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;
import tc4revival.research.ResearchHex;
import tc4revival.research.ResearchNote;
import tc4revival.research.ResearchNoteNbt;

/**
 * Draws the research table screen: on init it fits the 338x263 image into the window at a scale of
 * at most 1, centres it, and reads the note from the table's note slot. Each background pass reads
 * the note again, fills the frame and board, then draws every hex as a tinted hex shape built from
 * one-pixel rows, with the first two letters of any placed aspect.
 */
public class ResearchTableScreen extends AbstractContainerScreen<ResearchTableMenu> {
    /** The board's first cell (hex 0,0) in the table's picture. */
    private static final int BOARD_X = 161;
    private static final int BOARD_Y = 75;

    /** The factor the table is drawn at, in (0, 1]. */
    private float layoutScale = 1f;
    /** The note on the table, as last drawn. */
    private ResearchNote note;

    public ResearchTableScreen(ResearchTableMenu menu) {
        super(menu, Component.m_237115_("container.thaumcraft.research_table"));
        imageWidth = 338;
        imageHeight = 263;
    }

    @Override
    protected void m_7856_() {
        layoutScale = Math.min(1f, Math.min(f_96543_ / (float) imageWidth, f_96544_ / (float) imageHeight));
        leftPos = (f_96543_ - Math.round(imageWidth * layoutScale)) / 2;
        topPos = (f_96544_ - Math.round(imageHeight * layoutScale)) / 2;
        readNote();
    }

    private void readNote() {
        note = ResearchNoteNbt.read(menu.table().items.getStackInSlot(ResearchTableBlockEntity.NOTE_SLOT).m_41783_(),
                TCAspects.catalog()).note().orElse(null);
    }

    static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("thaumcraft", "textures/" + path + ".png");
    }

    /** Draws a texture's (uMin, vMin)-(uMax, vMax) part as a w x h hex at (x, y), tinted by argb and alpha. */
    static void uvQuad(GuiGraphics g, ResourceLocation tex, double x, double y, float w, float h, float uMin, float uMax,
                       float vMin, float vMax, int argb, float alpha, boolean glow) {
        int a = Math.round(((argb >>> 24) == 0 ? 255 : argb >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        int color = a << 24 | argb & 0xFFFFFF;
        List<ResearchTableView.Point> outline = ResearchTableView.cellOutline();
        double top = outline.get(1).y();
        double bottom = outline.get(4).y();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(Math.round(x), Math.round(y), 0f);
        g.m_280168_().scale(w / 16f, h / 16f, 1f);
        for (int row = (int) Math.ceil(top); row < bottom; row++) {
            double half = 4 + 4 * (1 - Math.abs(row + 0.5 - 8) / (8 - top));
            g.m_280509_((int) Math.round(8 - half), row, (int) Math.round(8 + half), row + 1, color);
        }
        g.m_280168_().m_85849_();
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        readNote();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(leftPos, topPos, 0f);
        g.m_280168_().scale(layoutScale, layoutScale, 1f);
        g.m_280509_(0, 0, imageWidth, imageHeight, 0xFF3B2A1A);
        g.m_280509_(BOARD_X - 80, BOARD_Y - 72, BOARD_X + 96, BOARD_Y + 88, 0xFFE8DCC0);
        if (note != null) {
            for (Map.Entry<ResearchHex, ResearchNote.Cell> e : note.grid().entrySet()) {
                ResearchTableView.Point p = ResearchTableView.pixel(e.getKey());
                ResearchNote.Cell c = e.getValue();
                int color = c.aspect() == null ? 0x806E5A40
                        : TCAspects.catalog().find(c.aspect()).map(a -> 0xFF000000 | a.color()).orElse(0xFF808080);
                uvQuad(g, texture(c.anchor() ? "gui/hex2" : "gui/hex1"), BOARD_X + p.x(), BOARD_Y + p.y(), 16f, 16f,
                        0f, 0f, 1f, 1f, color, 1f, false);
                if (c.aspect() != null) {
                    String label = c.aspect().substring(0, Math.min(2, c.aspect().length()));
                    g.m_280056_(minecraft.f_91062_, label, (int) Math.round(BOARD_X + p.x() + 2), (int) Math.round(BOARD_Y + p.y() + 4),
                            c.anchor() ? 0xFF000000 : 0xFF202020, false);
                }
            }
        }
        g.m_280168_().m_85849_();
    }
}
